package icecube.display;

/**
 * Lower and upper limit of one plot axis, shared by every plot that shows the same quantity.
 */
class PlotLimits {
    double min;
    double max;
}
