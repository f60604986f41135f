package icecube.display;

import java.awt.geom.GeneralPath;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * Class implementing functionality for histograms.
 */
public class Histogram {
	//
	// class data
	//
	private int nbins;
	private double xmin;
	private double xmax;
	private double dx;
	private double y[] = null;
	private double underflow;
	private double overflow;
	private double ytot;

	// fit support
	private String title;
	private Fit fit;
	private double ln10 = Math.log(10.0);

	// tail cutting support
	private static final int THRESHOLD_METHOD = 0;
	private static final int CUMULATIVE_METHOD = 1;
	private BinRange lastBinRange;

	/**
	 * Exception class for signalling failures.
	 */
	public static class Failure extends Exception {
		private final Histogram histogram;

		public Failure(Histogram p, String text) {
			super(text);
			histogram = p;
		}
	}

	/**
	 * Constructor, user provides parameters.
	 */

	public Histogram(int nbins, double xmin, double xmax) {
		if (nbins < 1 || xmin >= xmax) {
			throw new IllegalArgumentException("invalid nbins=" + nbins + ",xmin=" + xmin + ",xmax=" + xmax); }
		this.y = new double[nbins];
		this.nbins = nbins;
		this.xmin = xmin;
		this.xmax = xmax;
		this.dx = (xmax - xmin) / nbins;
		this.underflow = 0.;
		this.overflow = 0.;
		this.ytot = 0.;

		this.fit = null;
	}

	/**
	 * Constructor, carbon copy.
	 */

	public Histogram(Histogram h) {
		if (h.y == null) { throw new Error("Histogram was not initialized."); }
		this.nbins = h.nbins;
		this.xmin = h.xmin;
		this.xmax = h.xmax;
		this.dx = (xmax - xmin) / nbins;
		this.y = new double[nbins];
		System.arraycopy(h.y, 0, y, 0, y.length);
		this.underflow = h.underflow;
		this.overflow = h.overflow;
		this.ytot = h.ytot;
	}

	/**
	 * Reset bins.
	 *
	 * @param nbins number of bins
	 * @param xmin low end of x range
	 * @param xmax high end of x range.
	 */

	public synchronized void resetBins(int nbins, double xmin, double xmax) {
		if (nbins < 1 || xmin >= xmax) {
			throw new IllegalArgumentException("invalid nbins=" + nbins + ",xmin=" + xmin + ",xmax=" + xmax); }
		this.y = new double[nbins]; // zeros
		this.nbins = nbins;
		this.xmin = xmin;
		this.xmax = xmax;
		this.dx = (xmax - xmin) / nbins;
		this.underflow = 0.;
		this.overflow = 0.;
		this.ytot = 0.;

		this.fit = null;
	}

	/**
	 * Reset bins.
	 */

	public synchronized void resetBins() {
		this.y = new double[nbins]; // zeros
		this.underflow = 0.;
		this.overflow = 0.;
		this.ytot = 0.;

		this.fit = null;
	}

	/**
	 * Increment the contents of a bin (using raw value of x, not index).
	 *
	 * @param x the x value
	 * @see Histogram#incrementAsync
	 */

	public synchronized void increment(double x) {
		int ix;

		if (y == null) { throw new Error("Histogram was not initialized."); }

		ytot++;
		if (x < xmin) {
			underflow++;
		} else if (x >= xmax) {
			overflow++;
		} else {
			// Floating-point division can round up to nbins for an x just below xmax, so the index
			// is checked again below rather than trusting the range test.
			ix = (int) ((x - xmin) / dx);
			if (ix >= nbins) {
				overflow++;
			} else {
				y[ix]++;
			}
		}
	}

	/**
	 * Increment the contents of a bin by a specified weight (using raw value of x, not index).
	 *
	 * @param x the x value
	 * @param w the weight
	 * @see Histogram#incrementAsync
	 */

	public synchronized void increment(double x, double w) {
		int ix;

		if (y == null) { throw new Error("Histogram was not initialized."); }

		ytot += w;
		if (x < xmin) {
			underflow += w;
		} else if (x >= xmax) {
			overflow += w;
		} else {
			// The same rounding guard as in the unweighted increment: an index of nbins is counted
			// as overflow, never written to y.
			ix = (int) ((x - xmin) / dx);
			if (ix >= nbins) {
				overflow += w;
			} else {
				y[ix] += w;
			}
		}
	}

	/**
	 * Increment the contents of a bin (using array of raw values of x, not index).
	 *
	 * @param xarr the array of x values
	 * @see Histogram#incrementAsync
	 */

	public synchronized void increment(double[] xarr) {
		int ix;
		double x;

		if (y == null) { throw new Error("Histogram was not initialized."); }

		// The total grows by the array length up front. Each entry, including NaN, lands in
		// exactly one of underflow, overflow or a bin.
		ytot += xarr.length;
		for (int i = xarr.length - 1; i >= 0; i--) {
			x = xarr[i];
			if (x < xmin) {
				underflow++;
			} else if (x >= xmax) {
				overflow++;
			} else {
				ix = (int) ((x - xmin) / dx);
				if (ix >= nbins) {
					overflow++;
				} else {
					y[ix]++;
				}
			}
		}
	}

	/**
	 * Increment the contents of a bin by one (using the bin index).
	 * Synchronization is skipped, so calling this method
	 * from many threads can cause problems.
	 *
	 * @param ix the bin index
	 * @see Histogram#increment
	 */

	public void incrementAsync(int ix) {
		if (y == null) { throw new Error("Histogram was not initialized."); }

		// Takes a bin index directly. Negative indices count as underflow and indices from nbins
		// up count as overflow, so no index can write outside y.
		ytot++;
		if (ix < 0) {
			underflow++;
		} else if (ix >= nbins) {
			overflow++;
		} else {
			y[ix]++;
		}
	}

	/**
	 * Increment the contents of a bin by a specified weight (using the bin index).
	 * Synchronization is skipped, so calling this method
	 * from many threads can cause problems.
	 *
	 * @param ix the bin index
	 * @param w  the weight
	 * @see Histogram#increment
	 */

	public void incrementAsync(int ix, double w) {
		if (y == null) { throw new Error("Histogram was not initialized."); }

		ytot += w;
		if (ix < 0) {
			underflow += w;
		} else if (ix >= nbins) {
			overflow += w;
		} else {
			y[ix] += w;
		}
	}

	/**
	 * Add two histograms.
	 *
	 * @param h0 the input histogram
	 */

	public synchronized void add(Histogram h0) {
		if (y == null || h0.y == null) { throw new Error("Histogram was not initialized."); }

		// Binnings must match exactly, compared with ==, because bins are added index by index
		// with no resampling.
		if (h0.nbins != nbins || h0.xmin != xmin || h0.xmax != xmax) { throw new Error("Binning doesn't match.");
		}

		underflow += h0.underflow;
		overflow += h0.overflow;
		ytot += h0.ytot;
		for (int i = 0; i < nbins; i++) {
			y[i] += h0.y[i];
		}
	}

	/**
	 * Add two histograms and multiply by a scale factor.
	 *
	 * @param h0    the input histogram
	 * @param scale the scale factor
	 */

	public synchronized void add(Histogram h0, double scale) {
		if (y == null || h0.y == null) { throw new Error("Histogram was not initialized."); }

		if (h0.nbins != nbins || h0.xmin != xmin || h0.xmax != xmax) { throw new Error("Binning doesn't match.");
		}

		underflow += h0.underflow * scale;
		overflow += h0.overflow * scale;
		ytot += h0.ytot * scale;
		for (int i = 0; i < nbins; i++) {
			y[i] += h0.y[i] * scale;
		}
	}

	/**
	 * Add histogram shifted by some amount in x.  The content of each shifted bin is
	 * divided between 2 bins, according to the fractional shift.
	 *
	 * @param h0    the input histogram
	 * @param delta the shift
	 * @param scale the scale factor
	 */
	public synchronized void addShiftedScaled(Histogram h0, double delta, double scale) {
		// A zero shift goes to the plain scaled add. The split below would also place all content
		// in bin i+0 in that case, since frac1 would be 0.
		if (delta == 0.) {
			add(h0, scale);
			return;
		}
		if (y == null || h0.y == null) { throw new Error("Histogram was not initialized."); }

		if (h0.nbins != nbins || h0.xmin != xmin || h0.xmax != xmax) { throw new Error("Binning doesn't match.");
		}

		// divide bin content between 2 adjacent bins, according to fractional shift
		double val = delta / dx;
		// floor, not a cast, so negative shifts round toward minus infinity and frac1 stays in
		// [0,1).
		int jump = (int)Math.floor(val);
		double frac1 = val - jump;

		// loop over content of h0
		int ioff0;  // offset bin index for lower bin
		double con0, con1;
		for (int i=0; i < nbins; i++) {

			con0 = scale * h0.y[i];
			// con1 is the part that moves one bin further; con0 keeps the rest, so con0+con1
			// equals the scaled content.
			con1 = frac1 * con0;
			con0 -= con1;

			// fill lower-x bin
			ioff0 = i + jump;
			// Content shifted past either end is kept as underflow or overflow, so no scaled
			// weight is dropped.
			if (ioff0 < 0) {
				underflow += con0;
			} else if (ioff0 < nbins) {
				y[ioff0] += con0;
			} else {
				overflow += con0;
			}
			// fill higher-x bin
			ioff0 += 1;
			if (ioff0 < 0) {
				underflow += con1;
			} else if (ioff0 < nbins) {
				y[ioff0] += con1;
			} else {
				overflow += con1;
			}

		}
		// Totals and out-of-range counts of h0 are added unshifted, scaled the same way as the
		// bins.
		ytot += scale * h0.ytot;
		underflow += scale * h0.underflow;
		overflow += scale * h0.overflow;
	}

	/**
	 * Convert to GeneralPath.
	 *
	 * @return histogram in GeneralPath format.
	 */

	public synchronized GeneralPath makePath() {
		if (y == null) { throw new Error("Histogram was not initialized."); }

		// Outline as a step curve: it rises from y=0 at xmin, runs flat across each bin at its
		// content, and drops to 0 at the last edge.
		GeneralPath p = new GeneralPath();
		double x0 = xmin;
		p.moveTo((float) x0, 0.0f);
		for (int i = 0; i < nbins; i++) {
			p.lineTo((float) x0, (float) y[i]);
			x0 += dx;
			p.lineTo((float) x0, (float) y[i]);
		}
		p.lineTo((float) x0, 0.0f);
		return p;
	}

	/**
	 * Convert log10 to GeneralPath.
	 *
	 * @return histogram log10 in GeneralPath format.
	 */

	public synchronized GeneralPath makePathLog10() {
		if (y == null) { throw new Error("Histogram was not initialized."); }

		GeneralPath p = new GeneralPath();
		double x0 = xmin;
		// -100 stands in for log10 of an empty bin, where the log is undefined. It also sets the
		// baseline the outline starts and ends at.
		double f = -100.0;
		p.moveTo((float) x0, (float) f);
		for (int i = 0; i < nbins; i++) {
			if (y[i] == 0.) {
				f = -100.0;
			} else {
				f = Math.log(y[i]) / ln10;
			}
			p.lineTo((float) x0, (float) f);
			x0 += dx;
			p.lineTo((float) x0, (float) f);
		}
		p.lineTo((float) x0, -100.0f);
		return p;
	}

	/**
	 * Set histogram title.
	 *
	 * @param title The title.
	 */

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Get histogram title.
	 *
	 * @return The title.
	 */

	public String getTitle() {
		return title;
	}

	/**
	 * Get the value of bin contents in a bin specified by an index.
	 *
	 * @param ix the index
	 * @return the value
	 * @throws Failure
	 */

	public synchronized double getContents(int ix) throws Failure {
		if (y == null) { throw new Error("Histogram was not initialized."); }

		// Only in-range indices are readable; underflow and overflow have their own getters.
		if (ix < 0 || ix >= nbins) { throw new Failure(this, "Bin index " + ix + " is out of range.");
		}
		return y[ix];
	}

	/**
	 * Get the value of contents for underflow.
	 *
	 * @return value
	 */

	public synchronized double getUnderflow() {
		if (y == null) { throw new Error("Histogram was not initialized."); }
		return underflow;
	}

	/**
	 * Get the value of contents for overflow.
	 *
	 * @return value
	 */

	public synchronized double getOverflow() {
		if (y == null) { throw new Error("Histogram was not initialized."); }
		return overflow;
	}

	/**
	 * Get sum of all bin contents.
	 *
	 * @return the sum
	 */

	public synchronized double getContentSum() {
		// Includes underflow and overflow, so this can exceed the sum of the bins.
		return ytot;
	}

	/**
	 * Get sum of bin values between two x ranges.
	 *
	 * @param x1 lower x range
	 * @param x2 upper x range
	 * @return the sum
	 * @throws Failure
	 */

	public synchronized double getContentSum(double x1, double x2) throws Failure {
		if (y == null) { throw new Error("Histogram was not initialized."); }

		// Integrates assuming content is uniform within each bin. Whole bins strictly between the
		// end bins are summed, then partial end bins are added.
		if (x1 >= x2) { throw new IllegalArgumentException("x1=" + x1 + ", x2=" + x2);
		}
		// Both limits must lie inside [xmin, xmax]. x2 may equal xmax.
		if (x1 < xmin || x2 > xmax) { throw new Failure(this, "x range extends beyond bounds of histogram");
		}

		// index for bin containing x1
		int ix1 = (int)((x1 - xmin) / dx);

		// index for bin containing x2
		int ix2 = (int)((x2 - xmin) / dx);

		double sum = 0;
		int ibin0 = ix1 + 1;
		int ibin1 = ix2 - 1;
		if (ibin1 >= ibin0) {
			for (int i = ibin0; i <= ibin1; i++) {
				sum += y[i];
			}
		}

		// fraction of x1 bin lying below x1
		double frac1 = (x1 - (xmin + ix1 * dx)) / dx;

		// fraction of x2 bin lying below x2
		double frac2 = (x2 - (xmin + ix2 * dx)) / dx;

		// When both limits fall in one bin, the whole-bin loop added nothing and only the covered
		// fraction of that bin counts.
		if (ix1 == ix2) {
			sum = (frac2 - frac1) * y[ix1];
		} else if (ix2 == nbins) {
			// ignore overflow
			sum += (1. - frac1) * y[ix1];
		} else {
			sum += (1. - frac1) * y[ix1] + (frac2) * y[ix2];
		}
		return sum;
	}

	/**
	 * Get sum of bin values between two bin indices.
	 *
	 * @param ix1 the lower index
	 * @param ix2 the upper index
	 * @return the sum
	 */

	public synchronized double getContentSum(int ix1, int ix2) {
		if (y == null) { throw new Error("Histogram was not initialized."); }

		// Both indices are inclusive.
		if (ix1 < 0 || ix2 >= nbins || ix1 > ix2) { throw new IllegalArgumentException("ix1=" + ix1 + ", ix2=" + ix2 + "; range out of bounds");
		}

		double sum = 0;
		for (int i = ix1; i <= ix2; i++) {
			sum += y[i];
		}
		return sum;
	}

	/**
	 * Get the bin centers.
	 *
	 * @return the bin centers
	 */

	public synchronized double[] getBinCenters() {
		if (y == null) { throw new Error("Histogram was not initialized."); }

		// Centers are at xmin + dx*(i+0.5). For xmin=0 and dx=2 they are 1, 3, 5 and so on.
		double[] xpts = new double[nbins];
		for (int i = 0; i < nbins; i++) {
			xpts[i] = xmin + dx * (i + 0.5);
		}
		return xpts;
	}

	/**
	 * Get the bin contents.
	 *
	 * @return the bin contents
	 */

	public synchronized double[] getContents() {
		if (y == null) { throw new Error("Histogram was not initialized."); }
		double[] ypts = new double[nbins];
		// Returns a copy, so callers cannot change the bins through it.
		System.arraycopy(y, 0, ypts, 0, nbins);
		return ypts;
	}

	/**
	 * Get number of bins
	 *
	 * @return the number of bins
	 */

	public synchronized int getNBins() {
		if (y == null) { throw new Error("Histogram was not initialized."); }

		return nbins;
	}

	/**
	 * Get xmin
	 *
	 * @return xmin
	 */

	public synchronized double getXMin() {
		if (y == null) { throw new Error("Histogram was not initialized."); }

		return xmin;
	}

	/**
	 * Get xmax
	 *
	 * @return xmax
	 */

	public synchronized double getXMax() {
		if (y == null) { throw new Error("Histogram was not initialized."); }

		return xmax;
	}

	/**
	 * Get maximum bin contents.
	 *
	 * @return the maximum contents.
	 */

	public synchronized double getNMax() {
		if (y == null) { throw new Error("Histogram was not initialized."); }

		// With all bins empty this returns 0. The start value matters only if weights are
		// negative.
		double amax = -Double.MAX_VALUE;
		for (int i = 0; i < nbins; i++) {
			if (y[i] > amax) {
				amax = y[i];
			}
		}
		return amax;
	}

	/**
	 * Get minimum bin contents.
	 *
	 * @return the minimum contents.
	 */

	public synchronized double getNMin() {
		if (y == null) { throw new Error("Histogram was not initialized."); }

		double amin = Double.MAX_VALUE;
		for (int i = 0; i < nbins; i++) {
			if (y[i] < amin) {
				amin = y[i];
			}
		}
		return amin;
	}

	/**
	 * Create a copy of the histogram with all values scaled by some factor.
	 *
	 * @param scale multiplicative scale
	 * @return the new histogram
	 */

	public synchronized Histogram copy(double scale) {
		if (y == null) { throw new Error("Histogram was not initialized."); }

		// The copy starts without a fit.
		Histogram h = new Histogram(nbins, xmin, xmax);
		for (int i = 0; i < nbins; i++) {
			h.y[i] = y[i] * scale;
		}
		h.underflow = underflow * scale;
		h.overflow = overflow * scale;
		h.ytot = ytot * scale;

		return h;
	}

	/**
	 * Create an empty histogram copy.
	 *
	 * @return the new histogram
	 */

	public synchronized Histogram emptyCopy() {
		if (y == null) { throw new Error("Histogram was not initialized."); }
		return new Histogram(nbins, xmin, xmax);
	}

	/**
	 * Create a new histogram with a user-provided binning, based on the bins of an old histogram.
	 *
	 * @param xmin0    minimum x value for new histogram
	 * @param xmax0    maximum x value for new histogram
	 * @param rebin    size of new bins, in units of old bins
	 * @param scale    scale for contents of new histogram
	 * @return the new histogram
	 */

	public synchronized Histogram rebin(double xmin0, double xmax0, int rebin, double scale) {
		if (y == null) { throw new Error("Histogram was not initialized."); }

		// Index of the old bin edge at or just below xmin0. The 1e-5 tolerance keeps an xmin0 that
		// sits on an edge from flooring one bin low through rounding.
		int ix = (int) Math.floor((xmin0 - xmin)/dx + 1.e-5);
		double binsize = rebin * dx;
		double yy = xmin + ix * dx;
		// Number of new bins needed to reach xmax0, rounded up. Example: with xmin=0, dx=1,
		// xmin0=2, xmax0=10 and rebin=3, ix=2, binsize=3 and istop=ceil(8/3)=3, so the new
		// histogram has 3 bins over [2,11].
		int istop = (int) Math.ceil((xmax0-yy)/binsize - 1.e-5);
		yy += istop * binsize;
		// Fails with IllegalArgumentException when istop < 1, that is when xmax0 is not above the
		// start edge.
		Histogram hNew = new Histogram(istop, xmin+ix*dx, yy);

		//
		// fill new histogram with old values
		//
		hNew.underflow = underflow * scale;
		hNew.overflow = overflow * scale;
		// Each old bin is refilled at its center with its scaled content as weight. Old bins
		// outside the new range go to its underflow or overflow.
		double xold = xmin + dx/2.;
		for (int i=0; i < nbins; i++ ) {
			hNew.increment(xold, y[i]*scale);
			xold += dx;
		}
		// Set after the refill, which has already added the bin contents to the total.
		hNew.ytot = ytot * scale;
		return hNew;
	}

	/**
	 * Write pairs of (x,y) values, one pair per line, delimited by a tab.
	 *
	 * @param sp a stream for the output
	 */
	public void writePairs(PrintStream sp) {
		writePairs(sp, 0, nbins-1);
	}

	/**
	 * Write pairs of (x,y) values, one pair per line, delimited by a tab,
	 * for a bin index range.
	 *
	 * @param sp   a stream for the output
	 * @param ifirst first bin to write
	 * @param ilast last bin to write
	 */
	public synchronized void writePairs(PrintStream sp, int ifirst, int ilast) {
		if (y == null) { throw new Error("Histogram was not initialized."); }

		double x = xmin + dx / 2.;
		double yy;
		String s;
		for (int i = ifirst; i <= ilast; i++) {
			yy = x + i * dx;
			// One line per bin: x, a tab, then the content.
			s = yy + "" + "" + "\t" + "" + y[i];
			sp.println(s);
		}
	}

	/**
	 * Cut tails of distribution (based on counts) using default range.
	 *
	 * The fractional thresholds 'frac1' and 'frac2' are the fractions
	 * of the peak value at which to cut the distribution.  Cutting
	 * starts at the bin containing the peak and goes up (down)
	 * in bin number when cutting the upper (lower) tail.
	 *
	 * @param frac1 fraction of peak to cut bin range on left
	 * @param frac2 fraction of peak to cut bin range on right
	 * @return limits for non-cut bins
	 * @throws Failure
	 */

	public BinRange cutTailsThreshold(double frac1, double frac2) throws Failure {
		return cutTailsThreshold(frac1, frac2, xmin, xmax);
	}

	/**
	 * Cut tails of distribution (based on counts) using specified range.
	 *
	 * The fractional thresholds 'frac1' and 'frac2' are the fractions
	 * of the peak value at which to cut the distribution.  Cutting
	 * starts at the bin containing the peak and goes up (down)
	 * in bin number when cutting the upper (lower) tail.

	 * @param frac1 fraction of peak to cut bin range on left
	 * @param frac2 fraction of peak to cut bin range on right
	 * @param xfirst first x value to use in range
	 * @param xlast last x value to use in range
	 * @return limits for non-cut bins
	 * @throws Failure
	 */

	public synchronized BinRange cutTailsThreshold(double frac1, double frac2, double xfirst, double xlast) throws Failure {
		// find bin ranges
		int binFirst = (int)Math.floor((xfirst - xmin)/dx);
		if (binFirst < 0) {
			binFirst = 0;
		}
		int binLast = (int)Math.floor((xlast - xmin)/dx);
		if (binLast > nbins-1) {
			binLast = nbins-1;
		}
		// At least 3 bins are required before looking for a peak.
		if (binLast - binFirst + 1 < 3) {
			throw new Failure(this, "Less than 3 bins specified for initial range.");
		}

		// thresholds must be less than 1
		if (frac1 >= 1. || frac2 >= 1. || frac1 < 0. || frac2 < 0.) {
			throw new IllegalArgumentException("Invalid fractions.");
		}

		// find peak bin
		int ipeak = -1;
		// Starts at 0, so a range with no positive bin leaves ipeak at -1 and fails below. On ties
		// the first, lowest bin wins.
		double yfit = 0.;
		for (int i = binFirst; i <= binLast; i++) {
			if (y[i] > yfit) {
				ipeak = i;
				yfit = y[i];
			}
		}
		if (ipeak < 0) {
			throw new Failure(this, "Maximum bin not found.");
		}

		// find limits
		int ifirst = ipeak;
		double lim = frac1 * yfit;
		// Walks outward from the peak while the neighbor is still at or above frac*peak. The kept
		// range is contiguous and always includes the peak.
		while (ifirst > binFirst && y[ifirst-1] >= lim) {
			ifirst--;
		}
		if (ifirst < binFirst) {
			ifirst = binFirst;
		}
		int ilast = ipeak;
		lim = frac2 * yfit;
		while (ilast < binLast && y[ilast+1] >= lim) {
			ilast++;
		}
		if (ilast > binLast) {
			ilast = binLast;
		}

		// save result
		BinRange binRange = new BinRange();
		binRange.method = THRESHOLD_METHOD;
		binRange.f1 = frac1;
		binRange.f2 = frac2;
		binRange.xlower = xfirst;
		binRange.xupper = xlast;
		binRange.ytot = ytot;
		binRange.min = ifirst;
		binRange.max = ilast;

		lastBinRange = binRange;
		return binRange;
	}

	/**
	 * Cut tails of distribution, based on the cumulative fraction of events in the tails, using default x range.
	 *
	 * The tails are cut based on the fraction of the events on each
	 * side of the peak, thereby keeping the tails (mostly) symmetric.
	 * The 'frac1' and 'frac2' fractions refer to the fraction of the
	 * events on each side of the peak to cut from each tail.
	 *
	 * @param frac1 fraction of left events to cut from left tail
	 * @param frac2 fraction of right events to cut from right tail
	 * @return limits for non-cut bins
	 * @throws Failure
	 */

	public BinRange cutTailsCumulative(double frac1, double frac2) throws Failure {
		return cutTailsCumulative(frac1, frac2, xmin, xmax);
	}

	/**
	 * Cut tails of distribution, based on the cumulative fraction of events in the tails, using specified x range.
	 *
	 * The tails are cut based on the fraction of the events on each
	 * side of the peak, thereby keeping the tails (mostly) symmetric.
	 * The 'frac1' and 'frac2' fractions refer to the fraction of the
	 * events on each side of the peak to cut from each tail.
	 *
	 * @param frac1    fraction of left events to cut from left tail
	 * @param frac2    fraction of right events to cut from right tail
	 * @param xfirst   lower end of fitting range
	 * @param xlast	     upper end of fitting range
	 * @return limits for non-cut bins
	 * @throws Failure
	 */

	public synchronized BinRange cutTailsCumulative(double frac1, double frac2, double xfirst, double xlast) throws Failure {
		// find bin ranges
		int binFirst = (int)Math.floor((xfirst - xmin)/dx);
		if (binFirst < 0) {
			binFirst = 0;
		}
		int binLast = (int)Math.floor((xlast - xmin)/dx);
		if (binLast > nbins-1) {
			binLast = nbins-1;
		}
		if (binLast - binFirst + 1 < 3) {
			throw new Failure(this, "Less than 3 bins specified for initial range.");
		}

		// thresholds must be less than 1
		if (frac1 >= 1. || frac2 >= 1. || frac1 < 0. || frac2 < 0.) {
			throw new IllegalArgumentException("Invalid fractions.");
		}

		// find peak bin
		int ipeak = -1;
		double yfit = 0.;
		for (int i = binFirst; i <= binLast; i++) {
			if (y[i] > yfit) {
				ipeak = i;
				yfit = y[i];
			}
		}
		if (ipeak < 0) {
			throw new Failure(this, "Maximum bin not found.");
		}

		// get total events in left and right areas
		// the peak bin is split in half between the left and right parts
		double contentLeftTotal = underflow + 0.5*y[ipeak];
		for (int i = binFirst; i < ipeak; i++) {
			contentLeftTotal += y[i];
		}
		// Also fails when a side is exactly zero, which would make the cut fraction meaningless.
		if (contentLeftTotal <= 0.) {
			throw new Failure(this, "Total events to left is negative.");
		}
		double contentLeftCut = frac1 * contentLeftTotal;

		double contentRightTotal = overflow + 0.5*y[ipeak];
		for (int i = ipeak+1; i <= binLast; i++) {
			contentRightTotal += y[i];
		}
		if (contentRightTotal <= 0.) {
			throw new Failure(this, "Total events to right is negative.");
		}
		double contentRightCut = frac2 * contentRightTotal;

		// go through bins and find where threshold is crossed
		// go left to right
		int ibin = -1;
		// Bin contents are added from the left edge until the running sum reaches frac1 of the
		// left total. The bin before the crossing is kept, so no more than the requested fraction
		// is cut. Example: with a left total of 10, frac1=0.2 and bins 1, 3, ..., the sum reaches
		// 4 > 2 at the second bin, so ifirst is the first bin.
		double sumLeft = underflow;
		if (sumLeft>=contentLeftCut) {
			ibin = binFirst;
		} else {
			for (int i = binFirst; i< ipeak; i++) {
				sumLeft += y[i];
				if (sumLeft == contentLeftCut) {
					ibin = i;
					break;
				} else if (sumLeft > contentLeftCut) {
					ibin = i-1;
					if (ibin < binFirst) ibin = binFirst;
					break;
				}
			}
		}
		// if threshold not crossed below the peak, then pick
		// peak (this can happen, e.g., if frac1 > 0.5 )
		if (ibin == -1) {
			ibin = ipeak;
		}
		int ifirst = ibin;

		// go from right to left and find threshold crossing
		double sumRight = overflow;
		// The same search mirrored, from binLast down toward the peak.
		if (sumRight>=contentRightCut) {
			ibin = binLast;
		} else {
			for (int i=binLast; i>ipeak; i--) {
				sumRight += y[i];
				if (sumRight == contentRightCut) {
					ibin = i;
					break;
				} else if (sumRight > contentRightCut) {
					ibin = i+1;
					if (ibin > binLast) ibin = binLast;
					break;
				}
			}
		}
		// if threshold not crossed above the peak, then pick 
		// peak (this can happen, e.g., if frac2 > 0.5 )
		if (ibin == -1) {
			ibin = ipeak;
		}
		int ilast = ibin;

		// reduce range further if bins have low counts
		// (minimum of 3 counts, without going past the peak)
		while (ifirst <= ipeak) {
			if (y[ifirst] >=3.) {
				break;
			}
			ifirst += 1;
		}
		while (ilast >= ipeak) {
			if (y[ilast] >=3.) {
				break;
			}
			ilast -= 1;
		}

		// save result
		BinRange binRange = new BinRange();
		binRange.method = CUMULATIVE_METHOD;
		binRange.f1 = frac1;
		binRange.f2 = frac2;
		binRange.xlower = xfirst;
		binRange.xupper = xlast;
		binRange.ytot = ytot;
		binRange.min = ifirst;
		binRange.max = ilast;

		lastBinRange = binRange;
		return binRange;
	}

	/**
	 * Kept bin range from a tail cut. min and max are inclusive indices; the other fields record
	 * the inputs used as a cache key.
	 */
	public class BinRange {
		public int min;
		public int max;
		public int method;
		public double f1;
		public double f2;
		public double xlower;
		public double xupper;
		public double ytot;
	}

	/**
	 * Reuses the last range only when the method, fractions, x limits and content total all match.
	 * Any increment changes ytot and forces a recompute.
	 */
	public BinRange cutTailsThresholdUpdate(double frac1, double frac2, double xfirst, double xlast) throws Failure {
		if (lastBinRange!= null && lastBinRange.method==THRESHOLD_METHOD &&
			lastBinRange.ytot==ytot &&
			lastBinRange.f1==frac1 && lastBinRange.f2==frac2 &&
			lastBinRange.xlower==xfirst && lastBinRange.xupper==xlast) {
			return lastBinRange;
		} else {
			return cutTailsThreshold(frac1, frac2, xfirst, xlast);
		}
	}

	public BinRange cutTailsThresholdUpdate(double frac1, double frac2) throws Failure {
		if (lastBinRange!= null && lastBinRange.method==THRESHOLD_METHOD &&
			lastBinRange.ytot==ytot &&
			lastBinRange.f1==frac1 && lastBinRange.f2==frac2 &&
			lastBinRange.xlower==xmin && lastBinRange.xupper==xmax) {
			return lastBinRange;
		} else {
			return cutTailsThreshold(frac1, frac2, xmin, xmax);
		}
	}

	public BinRange cutTailsCumulativeUpdate(double frac1, double frac2, double xfirst, double xlast) throws Failure {
		if (lastBinRange!= null && lastBinRange.method==CUMULATIVE_METHOD &&
			lastBinRange.ytot==ytot &&
			lastBinRange.f1==frac1 && lastBinRange.f2==frac2 &&
			lastBinRange.xlower==xfirst && lastBinRange.xupper==xlast) {
			return lastBinRange;
		} else {
			return cutTailsCumulative(frac1, frac2, xfirst, xlast);
		}
	}

	public BinRange cutTailsCumulativeUpdate(double frac1, double frac2) throws Failure {
		if (lastBinRange!= null && lastBinRange.method==CUMULATIVE_METHOD &&
			lastBinRange.ytot==ytot &&
			lastBinRange.f1==frac1 && lastBinRange.f2==frac2 &&
			lastBinRange.xlower==xmin && lastBinRange.xupper==xmax) {
			return lastBinRange;
		} else {
			return cutTailsCumulative(frac1, frac2, xmin, xmax);
		}
	}


	/**
	 * Calculate weighted mean of bin centers between two bin indices.
	 *
	 * @param ibin0 first bin index to use
	 * @param ibin1 last bin index to use (inclusive)
	 * @return the weighted mean, or NaN if the bins are empty
	 */

	public synchronized double weightedMean(int ibin0, int ibin1) {
		if (y == null) { throw new Error("Histogram was not initialized."); }

		if (ibin0 < 0 || ibin1 >= nbins || ibin0 > ibin1) { throw new IllegalArgumentException("ix1=" + ibin0 + ", ix2=" + ibin1 + "; range out of bounds");
		}

		double sum = 0;
		double fsum = 0;
		for (int i = ibin0; i <= ibin1; i++) {
			// Each bin is weighted by its center, so the mean has a resolution of one bin.
			sum += y[i] * (xmin + dx*(i+0.5));
			fsum += y[i];
		}

		double xpos = Double.NaN;
		if (fsum != 0.) {
			xpos = sum/fsum;
		}
		return xpos;
	}

	/**
	 * Fit peak of distribution using quadratic fit.
	 *
	 * The logarithm of the bin contents is fit to a quadratic,
	 * which corresponds to a Gaussian peak.
	 *
	 * @param binFirst 		first bin in range to fit
	 * @param binLast 		last bin in range to fit
	 * @param calcErrors 	flag to calculate uncertainties on the fit parameters
	 * @param userError		weight of a single event, used for bin uncertainties
	 * @return the fit result wrapper
	 * @throws Failure
	 */

	public synchronized Fit fitPeak(int binFirst, int binLast, boolean calcErrors, double userError) throws Failure {
		// The previous fit is cleared first, so a Failure leaves no stale fit to draw or reuse.
		fit = null;

		// Gaussian fit to the peak of the distribution, fitting log(y) to a
		// quadratic to minimize \sum (y_i - y_fit)^2 / y_i over the fitting range.

		int n = binLast - binFirst + 1;
		if (n<3) {
			throw new Failure(this, "Not enough bins for fit.");
		}

		// save results in arrays
		double[] xval = new double[n];
		double[] logy = new double[n];
		double[] errorSquared = new double[n];

		// loop over all bins, filling arrays with log of histogram content
		// set content to zero for bins with no statistics
		for (int j=0; j<n; j++) {

			int k = binFirst+j;
			xval[j] = xmin + dx*(k+0.5);
			double yval = y[k];

			// A bin with content c has log error squared of about userError/c. Bins below
			// userError have no usable log, so they get log 0 and error 1.
			if (yval >= userError) {
				logy[j] = Math.log(yval);
				errorSquared[j] = userError/yval;
			} else {
				logy[j] = 0.;
				errorSquared[j] = 1.;
			}
		}

		fit = quadraticFit(xval, logy, errorSquared);
		fit.ytot = ytot;
		fit.minBin = binFirst;
		fit.maxBin = binLast;

		// make sure fitted mean lies within the bin range
		if (fit.mean < xmin + dx*binFirst || fit.mean > xmin+dx*(binLast+1)) {
			fit = null;
			throw new Failure(this, "Fit value outside peak window.");
		}

		// calculate errors only if requested
		if (!calcErrors) {
			return fit;
		}

		// vary content by half its error to calculate errors on fit parameters
		double xSum = 0.;
		double sSum = 0.;
		double hSum = 0.;
		for (int i=0; i<n; i++) {

			// vary bin content slightly to get change in fit
			double delta = 0.5 * Math.sqrt(errorSquared[i]);
			logy[i] += delta;
			Fit f2 = quadraticFit(xval, logy, errorSquared);
			double dx2 = f2.mean - fit.mean;
			double ds2 = f2.sigma - fit.sigma;
			double dh2 = f2.height - fit.height;
			// Restores the point before the next one is varied, so each derivative is taken at the
			// nominal data.
			logy[i] -= delta;

			xSum += (dx2*dx2)/(delta*delta) * errorSquared[i];
			sSum += (ds2*ds2)/(delta*delta) * errorSquared[i];
			hSum += (dh2*dh2)/(delta*delta) * errorSquared[i];
		}
		fit.sigmaMean = Math.sqrt(xSum);
		fit.sigmaSigma = Math.sqrt(sSum);
		fit.sigmaHeight = Math.sqrt(hSum);

		return fit;
	}

	/**
	 * Weighted least-squares fit of log y = a x^2 + b x + c, with weight 1/errorSquared. The
	 * normal equations are solved by Cramer's rule: aa, bb and cc are numerators over the common
	 * determinant denom.
	 */
	private Fit quadraticFit(double[] xval, double[] logy, double[] errorSquared) throws Failure {

		double sum0=0.;
		double sum1=0.;
		double sum2=0.;
		double sum3=0.;
		double sum4=0.;
		double sumY0=0.;
		double sumY1=0.;
		double sumY2=0.;

		int ncalc = xval.length;

		for (int i=0; i<ncalc; i++) {

			double x = xval[i];
			double y = logy[i];
			double w = 1./errorSquared[i];

			sum0 += w;
			sumY0 += w * y;
			double xw = x * w;
			sum1 += xw;
			sumY1 += xw * y;
			xw *= x;
			sum2 += xw;
			sumY2 += xw * y;
			xw *= x;
			sum3 += xw;
			xw *= x;
			sum4 += xw;
		}

		double denom = (sum2*sum2*sum2 - 2.*sum1*sum2*sum3 + sum0*sum3*sum3
					  + sum1*sum1*sum4 - sum0*sum2*sum4);

		// With a = aa/denom, a zero aa means a straight line in log space, and no mean or width
		// can follow.
		double aa = (sum2*sum2*sumY0 - sum1*sum3*sumY0 - sum1*sum2*sumY1
					  + sum0*sum3*sumY1 + sum1*sum1*sumY2 - sum0*sum2*sumY2);


		if (aa == 0.) {
			// fit for some reason doesn't curve downward
			throw new Failure(this, "Fit failed, no curvature.");
		}

		// other coefficients for quadratic fit
		double bb = -(sum2*sum3*sumY0 - sum1*sum4*sumY0 - sum2*sum2*sumY1
		+ sum0*sum4*sumY1 + sum1*sum2*sumY2 - sum0*sum3*sumY2);
		double cc = sum3*sum3*sumY0 - sum2*sum4*sumY0 - sum2*sum3*sumY1
		+ sum1*sum4*sumY1 + sum2*sum2*sumY2 - sum1*sum3*sumY2;


		// The vertex, -b/(2a), written with numerators because the denominators cancel.
		double xxx = -0.5*bb/aa;
		Fit f1 = new Fit();
		f1.mean = xxx;

		// make sure that curvature has right sign
		double sss1 = -0.5*denom/aa;
		if (sss1<0.) {
			throw new Failure(this, "Fit failed, curvature has wrong sign.");
		}
		double sss = Math.sqrt(sss1);
		f1.sigma = sss;

		if (denom == 0.) {
			throw new Failure(this, "Fit failed, unexpected divide by zero.");
		}
		// The log height at the vertex is c - b^2/(4a), expressed here through the numerators.
		double yyy = (cc - 0.25*bb*bb/aa)/denom;
		double hh = Math.exp(yyy);
		f1.height = hh;

		return f1;
	}

	/**
	 * Gaussian fit result: height, mean and sigma, plus their uncertainties when requested.
	 */
	public class Fit {
		public double height;
		public double mean;
		public double sigma;
		public double sigmaHeight;
		public double sigmaMean;
		public double sigmaSigma;

		// this is just a slot for extra information about the fit
		public double ytot;
		public int minBin;
		public int maxBin;
		public boolean evalUncertainty;
		public double eventWeight;
	}

	/**
	 * Returns the stored fit only when the content total, bin range, error flag and event weight
	 * all match.
	 */
	public Fit fitPeakUpdate(int lower, int upper, boolean eval, double userError) throws Failure {
		if ((fit != null) && (fit.ytot == ytot) &&
			fit.minBin == lower && fit.maxBin == upper &&
			fit.evalUncertainty == eval && fit.eventWeight == userError ) {
			return fit;
		} else {
			return fitPeak(lower,upper,eval,userError);
		}
	}

	/**
	 * Stores an externally computed fit spanning all bins so it can be drawn.
	 */
	public void saveFit(double height, double mean, double sigma_mean,
				    double sigma, double sigma_sigma) {
		fit = new Fit();
		fit.height = height;
		fit.mean = mean;
		fit.sigmaMean = sigma_mean;
		fit.sigma = sigma;
		fit.sigmaSigma = sigma_sigma;
		fit.minBin = 0;
		fit.maxBin = nbins-1;
	}

	public Fit retrieveFit() {
		return fit;
	}

	private double fitPrediction(double x) {
		double sq = x - fit.mean;
		// Evaluates the Gaussian h*exp(-(x-m)^2/(2 s^2)). A stored fit must be present.
		double yfit = fit.height * Math.exp(-0.5*(sq*sq)/(fit.sigma*fit.sigma));
		return yfit;
	}

	private double fitPredictionLog10(double x) {
		double sq = x - fit.mean;
		// The same Gaussian as log10, computed directly so the far tails do not underflow to zero.
		double yfit = (Math.log(fit.height) - 0.5*(sq*sq)/(fit.sigma*fit.sigma))/ln10;
		return yfit;
	}


	/**
	 * Create a path for drawing the fit.
	 *
	 * @return the path
	 */

	public synchronized GeneralPath drawFit() {
		if (y == null) { throw new Error("Histogram was not initialized."); }

		double xlo;
		double xhi;
		GeneralPath p = new GeneralPath();

		if (fit==null) return p;

		// default fitting range
		xlo = xmin + dx*fit.minBin;
		xhi = xmin + dx*(fit.maxBin+1);

		// start drawing the fit at 4 sigma below the fitted mean value,
		// or at the beginning of the fitting range (whichever is higher)
		double xplot = fit.mean - 4.*fit.sigma;
		if (xplot < xlo) xplot = xlo;

		// stop drawing the fit 4 sigma above the fitted mean value,
		// or at the end of the fitting range (whichever is lower)
		double xfin = fit.mean + 4.*fit.sigma;
		if (xfin > xhi) xfin = xhi;

		// draw the fitted Gaussian
		p.moveTo((float) xplot, (float) fitPrediction(xplot));
		// 100 points with 99 steps, so the last point lands on xfin.
		double xstep = (xfin - xplot)/99.;
		for ( int i=0; i<100; i++) {
			p.lineTo( (float) (xplot), (float) fitPrediction(xplot));
			xplot += xstep;
		}
		return p;
	}

	/**
	 * Create a path for drawing the fit in log space.
	 *
	 * @return the path
	 */

	public synchronized GeneralPath drawFitLog10() {
		if (y == null) { throw new Error("Histogram was not initialized."); }

		double xlo;
		double xhi;
		GeneralPath p = new GeneralPath();

		if (fit==null) return p;

		xlo = xmin + dx*fit.minBin;
		xhi = xmin + dx*(fit.maxBin+1);

		double xplot = xlo;
		p.moveTo( (float) (xplot), (float) fitPredictionLog10(xplot));
		// 100 points with 99 steps, so the last point lands on xhi.
		double xstep = (xhi - xplot)/99.;
		for ( int i=0; i<99; i++) {
			xplot += xstep;
			p.lineTo( (float) (xplot), (float) fitPredictionLog10(xplot));
		}
		return p;
	}

	/**
	 * Main program for testing Gaussian fitting.
	 *
	 * @param args command line arguments
	 */

	public static void main (String [] args) throws IOException, Failure {

		// input reader
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

		// user inputs lots of parameters
		while (true) {
			System.out.println("Enter xmin, xmax, peak mean, peak sigma, nevents, nsim (or blank to stop):");
			String input = in.readLine();
			if (input == null || input.equals("")) {
				return;  // get out when user hits enter
			}
			// Fields are split on runs of whitespace. Unparsable numbers throw
			// NumberFormatException and end the program.
			String[] words = input.split("\\s++");
			if (words.length < 6) {
				System.out.println("Try again.");
				continue;
			}
			double xlo = Double.parseDouble(words[0]);
			double xhi = Double.parseDouble(words[1]);
			double m0 = Double.parseDouble(words[2]);
			double s0 = Double.parseDouble(words[3]);
			int nev = Integer.parseInt(words[4]);
			int nloop = Integer.parseInt(words[5]);

			double x1 = 0.;   // sum of fitted means
			double xx = 0.;   // sum of squared fitted means
			double sd = 0.;   // sum of mean uncertainties
			double s1 = 0.;   // sum of fitted widths
			double xx2 = 0.;  // sum of squared fitted widths
			double sd2 = 0.;  // sum of width uncertainties
			double h1 = 0.;   // sum of fitted heights
			double h2 = 0.;   // sum of squared fitted heights
			double hd = 0.;   // sum of height uncertainties
			int nfail = 0;
			for (int i=0; i<nloop; i++) {
				try {
					Histogram h = new Histogram(100, xlo, xhi);
					for (int j=0; j<nev; j++) {
						// Gaussian deviate via Box-Muller transform
						double phi = 2.*Math.PI * Math.random();
						h.increment(m0 + s0*Math.sqrt(2. * Math.log(1. / Math.random()))*Math.cos(phi));
					}
					// The same pipeline as the display: cut at half the peak, then fit with unit
					// event weight and errors.
					BinRange br = h.cutTailsThreshold(0.5, 0.5);
					Fit f = h.fitPeak(br.min, br.max, true, 1.);

					x1 += f.mean;
					xx += f.mean*f.mean;
					sd += f.sigmaMean;
					s1 += f.sigma;
					xx2 += f.sigma*f.sigma;
					sd2 += f.sigmaSigma;
					h1 += f.height;
					h2 += f.height*f.height;
					hd += f.sigmaHeight;
				} catch (Failure e) {
					nfail++;
				}
			}

			System.out.println("Number of runs simulated = " + nloop);
			System.out.println("Number of failures = " + nfail);
			// Averages need at least one successful run; otherwise nok would be 0.
			if (nloop==nfail) continue;  // try again

			int nok = nloop - nfail;

			x1 /= nok;
			sd /= nok;
			// RMS spread of the fitted means, sqrt(<x^2> - <x>^2), for comparison with the average
			// reported uncertainty.
			xx = Math.sqrt( xx/nok - x1*x1);
			System.out.println("Average fit results for mean: " + "x=" + x1 + "  "
			  + "uncertainty=" + sd);
			System.out.println("RMS of fit results for mean: " + xx);

			s1 /= nok;
			sd2 /= nok;
			xx2 = Math.sqrt( xx2/nok - s1*s1);
			System.out.println("Average fit results for width: " + "w=" + s1 + "  "
			  + "uncertainty=" + sd2);
			System.out.println("RMS of fit results for width: " + xx2);

			h1 /= nok;
			hd /= nok;
			h2 = Math.sqrt( h2/nok - h1*h1);
			System.out.println("Average fit results for height: " + "h=" + h1 + "  "
			  + "uncertainty=" + hd);
			System.out.println("RMS of fit results for height: " + h2);

		}
	}

}
