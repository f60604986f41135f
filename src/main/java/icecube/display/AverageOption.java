package icecube.display;

/**
 * Whether plots show averages in time bins, and the width of those bins in hours.
 */
class AverageOption {
    boolean plotAverages;
    double dtAverage;
}
