/*
 * Cleans up successive radar frames held as byte arrays, with two pipelines: filterFrame treats
 * each byte as a signed phase that wraps around at ±128, and filterFrameAlt treats each byte as an
 * unsigned magnitude. Both can shift rows and clear cells using a 512-wide reference frame. They
 * then run a median-type filter on a 256-wide half-resolution grid and widen it to 512 columns by
 * interpolation, and to about twice the rows when doubleResolution is set. Unless useSpatialFilter
 * is set, they add optional smoothing, a five-frame persistence mask, a 3x3 neighbourhood pass and
 * a blend with the previous output. previousPhase, previousSmoothed and the two mask histories
 * carry state between calls, so frames must arrive in time order, and a change of frame size
 * restarts that state.
 */
package app.core;

import java.util.ArrayList;

public class RadarFrameFilter {
	
	/**
	 * Chooses the short path in both filterFrame methods: one 3x3 median over a plus-shaped
	 * window, then interpolation, with no smoothing, persistence mask, neighbourhood pass or frame
	 * blending.
	 */
	public boolean useSpatialFilter = false;
	/**
	 * When true, startRow and endRow count full-resolution rows, the source holds about half as
	 * many, and the output gets an interpolated row between each pair.
	 */
	protected boolean doubleResolution = false;
	/**
	 * Divisor of the blend in temporalSmooth and temporalAverage: the new value keeps (w-1)/w and
	 * the previous one adds 1/w. Any value at or below 1 turns blending off.
	 */
	protected int temporalWeight = 2;
	/**
	 * 1 or 2 gives that many smoothing passes in the default branch; any other value gives none.
	 */
	protected int smoothLevel;
	/**
	 * 1 gives two 3x3 median passes, 2 gives one 5x5 pass, and anything else gives one 3x3 pass.
	 */
	protected int filterType = 0;
	/**
	 * Indexed by the phase read as an unsigned byte, 0 to 255, and filled by initTables.
	 */
	private float[] cosTable = new float[256];
	private float[] sinTable = new float[256];
	private boolean tablesReady = false;
	protected boolean correctionEnabled;
	protected boolean shiftEnabled = false;
	/**
	 * Number of columns each 256-wide row moves right in shiftRows; a negative value moves it
	 * left.
	 */
	protected int shiftAmount = 0;
	/**
	 * Threshold for applyCorrection. Only its low 8 bits are used, and they are compared as a
	 * signed byte.
	 */
	protected int correctionValue;
	/**
	 * The last five or fewer 0/1 masks from temporalMask, oldest first. Only filterFrame uses
	 * them.
	 */
	private ArrayList<byte[]> maskHistory = new ArrayList<byte[]>();
	/**
	 * Output of the last temporalSmooth call, blended into the next frame.
	 */
	private byte[] previousPhase = null;
	/**
	 * A separate history for sequenceTemporalMask, so running both pipelines on one instance does
	 * not mix their masks.
	 */
	private ArrayList<byte[]> sequenceMaskHistory = new ArrayList<byte[]>();
	private byte[] previousSmoothed = null;
	
	/**
	 * Copies the frame first, so a cell whose source column falls outside the row keeps its own
	 * value rather than becoming 0. Example with shift 2: column 5 takes column 3, and columns 0
	 * and 1 stay as they were. Rows are counted as len / 256, so a trailing partial row is only
	 * copied.
	 */
	private byte[] shiftRows(byte[] frame, int shift) {
		int len = frame.length;
		byte[] result = new byte[len];
		System.arraycopy(frame, 0, result, 0, frame.length);
		
		int numRows = len / 256;
		for (int row = 0; row < numRows; row++) {
			for (int col = 0; col < 256; col++) {
				int sourceCol = col - shift;
				if (sourceCol >= 0 && sourceCol < 256) {
					int destIndex = row * 256 + col;
					int sourceIndex = row * 256 + sourceCol;
					result[destIndex] = frame[sourceIndex];
				}
			}
		}
		
		return result;
	}
	
	// Clears cells whose matching pair of cells in the 512-wide reference exceeds the threshold.
	private byte[] applyCorrection(byte[] data, byte[] original, int firstRow, int lastRow, int threshold) {
		// Only the low 8 bits of threshold count, and the comparison is between signed bytes. So
		// 300 becomes 44, and a threshold from 128 to 255 becomes negative.
		final byte corr = (byte)(threshold & 255);
		byte[] temp = new byte[data.length];
		System.arraycopy(data, 0, temp, 0, data.length);
		byte[] temp2 = new byte[original.length];
		System.arraycopy(original, 0, temp2, 0, original.length);
		// Rows run from firstRow up to but not including lastRow, and reference row firstRow maps
		// to data row 0. Reference columns 6 and 7 both map to data column 3, so either one above
		// the threshold clears it.
		for (int i = firstRow; i < lastRow; i++) {
			for (int j = 0; j < 512; j++) {
				if (temp2[i * 512 + j] > corr) {
					int index = (i - firstRow) * 256 + j / 2;
					temp[index] = 0;
				}
			}
		}
		// Writes the result back into the caller's array and returns that same array.
		System.arraycopy(temp, 0, data, 0, data.length);
		return data;
	}
	
	// Cosine and sine lookup for 256 phase steps over a full circle.
	private void initTables() {
		// Guard so the tables are built only once per instance.
		if (tablesReady) return;
		tablesReady = true;
		for (int i = 0; i < 256; i++) {
			double angle = i * (Math.PI * 2.0 / 256.0);
			cosTable[i] = (float)Math.cos(angle);
			sinTable[i] = (float)Math.sin(angle);
		}
	}
	
	// Circular mean of the phase values in the kernel window.
	private byte[] smoothPhase(byte[] data, int rows, int stride, int firstCol, int lastCol, int passes, int kernelSize) {
		byte[] temp = new byte[data.length];
		System.arraycopy(data, 0, temp, 0, data.length);
		// Kernel half-width. A kernelSize of 3 gives a 3x3 window, clipped at the grid edges and
		// the column range.
		int off = kernelSize / 2;
		byte[] temp2 = new byte[data.length];
		for (int iter = 0; iter < passes; iter++) {
			// Each pass reads from a snapshot of the previous pass, so cells updated in this pass
			// do not feed into their neighbours.
			System.arraycopy(temp, 0, temp2, 0, data.length);
			for (int row = 0; row < rows; row++) {
				for (int col = firstCol; col <= lastCol; col++) {
					float sumSin = 0.0F;
					float sumCos = 0.0F;
					for (int ky = row - off; ky <= row + off; ky++) {
						if (ky < 0 || ky >= rows) continue;
						for (int kx = col - off; kx <= col + off; kx++) {
							if (kx >= firstCol && kx <= lastCol) {
								int phase = temp2[ky * 256 + kx];
								// Turns the signed phase into a table index from 0 to 255.
								if (phase < 0) phase += 256;
								sumCos += cosTable[phase];
								sumSin += sinTable[phase];
							}
						}
					}
					// atan2 gives the mean angle in -pi to pi. Adding pi and dividing by the step
					// gives 0 to 256, and subtracting 128 undoes the pi shift. Example: neighbours
					// all at 64 give pi/2, then 3pi/2, index 192, and a result of 64.
					int newPhase = (int)((Math.atan2(sumSin, sumCos) + Math.PI) / (Math.PI * 2.0 / 256.0) + 0.5) - 128;
					// Rounding can reach 128, which wraps to -128.
					if (newPhase > 127) newPhase -= 256;
					if (newPhase < -128) newPhase += 256;
					temp[row * 256 + col] = (byte)newPhase;
				}
			}
		}
		byte[] result = new byte[data.length];
		System.arraycopy(temp, 0, result, 0, data.length);
		return result;
	}
	
	private byte[] meanFilter(byte[] data, int rows, int stride, int firstCol, int lastCol, int passes, int kernelSize) {
		byte[] temp = new byte[data.length];
		System.arraycopy(data, 0, temp, 0, data.length);
		int off = kernelSize / 2;
		byte[] temp2 = new byte[data.length];
		for (int iter = 0; iter < passes; iter++) {
			System.arraycopy(temp, 0, temp2, 0, data.length);
			for (int row = 0; row < rows; row++) {
				for (int col = firstCol; col <= lastCol; col++) {
					// Holds up to 49 values, enough for a 7x7 window.
					byte[] temp3 = new byte[49];
					int pos = 0;
					int sum = 0;
					for (int ky = row - off; ky <= row + off; ky++) {
						if (ky < 0 || ky >= rows) continue;
						for (int kx = col - off; kx <= col + off; kx++) {
							if (kx < firstCol || kx > lastCol) continue;
							int value = temp2[ky * 256 + kx];
							// Reads the byte as unsigned 0 to 255, so this is a plain mean with no
							// wraparound.
							value &= 255;
							temp3[pos] = (byte)value;
							sum += (temp3[pos] & 255);
							pos++;
						}
					}
					// The centre cell is always in its own window, so pos is at least 1. The
					// division truncates: a corner window of 200, 100, 100 and 100 gives 500 / 4 =
					// 125.
					int value = sum / pos;
					value &= 255;
					temp[row * 256 + col] = (byte)value;
				}
			}
		}
		byte[] result = new byte[data.length];
		System.arraycopy(temp, 0, result, 0, data.length);
		return result;
	}
	
	/**
	 * Writes into data in place and also returns it. Each pass reads only from the snapshot in
	 * temp.
	 */
	protected byte[] minMaxFilter(byte[] data, int rows, int stride, int firstCol, int lastCol) {
		byte[] temp = new byte[data.length];
		System.arraycopy(data, 0, temp, 0, data.length);
		// first pass keeps the neighbour value with the largest magnitude
		for (int row = 0; row < rows; row++) {
			for (int col = firstCol; col <= lastCol; col++) {
				// Both start at 0, so min is at most 0 and max at least 0, and a tie keeps max.
				// Example: a window of -5, 3 and 10 gives 10, and a window of -20 and 3 gives -20.
				byte min = 0;
				byte max = 0;
				for (int ky = row - 1; ky <= row + 1; ky++) {
					if (ky < 0 || ky >= rows) continue;
					for (int kx = col - 1; kx <= col + 1; kx++) {
						if (kx < firstCol || kx > lastCol) continue;
						byte val = temp[ky * stride + kx];
						if (val < min) min = val;
						if (val > max) max = val;
					}
				}
				int index = row * stride + col;
				if (Math.abs(min) > Math.abs(max)) {
					data[index] = min;
				} else {
					data[index] = max;
				}
			}
		}
		// Refreshes the snapshot so the second pass reads the first pass's output, not the
		// original frame.
		System.arraycopy(data, 0, temp, 0, data.length);
		// second pass keeps the neighbour value closest to zero
		for (int row = 0; row < rows; row++) {
			for (int col = firstCol; col <= lastCol; col++) {
				// min tracks the negative value nearest zero and max the non-negative value
				// nearest zero. Starting at ±126 means -127 and -128 never replace min. Example:
				// -3, 5 and 9 give -3, and 4, 6 and 9 give 4.
				byte min = -126;
				byte max = 126;
				for (int ky = row - 1; ky <= row + 1; ky++) {
					if (ky < 0 || ky >= rows) continue;
					for (int kx = col - 1; kx <= col + 1; kx++) {
						if (kx < firstCol || kx > lastCol) continue;
						byte val = temp[ky * stride + kx];
						if (val < 0 && val > min) {
							min = val;
						} else if (val >= 0 && val < max) {
							max = val;
						}
					}
				}
				int index = row * stride + col;
				if (Math.abs(min) < Math.abs(max)) {
					data[index] = min;
				} else {
					data[index] = max;
				}
			}
		}
		return data;
	}
	
	/**
	 * Takes an unsigned 3x3 maximum, then a 3x3 minimum over that result, writing into data in
	 * place.
	 */
	byte[] dilateErode(byte[] data, int rows, int stride, int firstCol, int lastCol) {
		byte[] temp = new byte[data.length];
		System.arraycopy(data, 0, temp, 0, data.length);
		for (int row = 0; row < rows; row++) {
			for (int col = firstCol; col <= lastCol; col++) {
				// Starts at 0, the lowest unsigned value, so any neighbour can raise it.
				byte val = 0;
				for (int ky = row - 1; ky <= row + 1; ky++) {
					if (ky < 0 || ky >= rows) continue;
					for (int kx = col - 1; kx <= col + 1; kx++) {
						if (kx < firstCol || kx > lastCol) continue;
						byte n = temp[ky * stride + kx];
						if ((n & 255) > (val & 255))
							val = n;
					}
				}
				data[row * stride + col] = val;
			}
		}
		// The erode pass must read the dilated frame, so the snapshot is taken again here.
		System.arraycopy(data, 0, temp, 0, data.length);
		for (int row = 0; row < rows; row++) {
			for (int col = firstCol; col <= lastCol; col++) {
				// -1 is 255 unsigned, the highest value, so any neighbour can lower it.
				byte val = -1;
				for (int ky = row - 1; ky <= row + 1; ky++) {
					if (ky < 0 || ky >= rows) continue;
					for (int kx = col - 1; kx <= col + 1; kx++) {
						if (kx < firstCol || kx > lastCol) continue;
						byte n = temp[ky * stride + kx];
						if ((n & 255) < (val & 255))
							val = n;
					}
				}
				data[row * stride + col] = val;
			}
		}
		return data;
	}

	public void setCorrection(boolean toggleCorrection, int correctionValue) {
		this.correctionEnabled = toggleCorrection;
		// Disabling the correction, or enabling it with a value of 0 or below, keeps the value
		// stored before.
		if (toggleCorrection && correctionValue > 0)
			this.correctionValue = correctionValue;
	}

	// Blends the phase with the previous frame, taking wraparound into account.
	byte[] temporalSmooth(byte[] data, int rows, int stride, int firstCol,
			int lastCol) {
		// On the first frame, or after the frame size changes, the input itself is stored and
		// returned unblended.
		if (previousPhase == null || previousPhase.length != data.length) {
			previousPhase = data;
			return data;
		}
		// A new zeroed array, so cells outside the row and column range come back as 0.
		byte[] result = new byte[data.length];
		for (int row = 0; row < rows; row++) {
			for (int col = firstCol; col <= lastCol; col++) {
				int idx = row * stride + col;
				if (temporalWeight <= 1) {
					result[idx] = data[idx];
				} else {
					int current = data[idx];
					int prev = previousPhase[idx];
					// With opposite signs, the phases are unwrapped by adding 256 to the lower one
					// when the gap exceeds 128, then blended and wrapped back. Example with weight
					// 2: current 120 and previous -120 make previous 136, and next is 60 + 68 =
					// 128, stored as -128.
					if ((current > 0 && prev < 0) || (current < 0 && prev > 0)) {
						if (current > prev) {
							if (current - prev > 128) prev += 256;
						} else {
							if (prev - current > 128) current += 256;
						}
						int next = current * (temporalWeight - 1) / temporalWeight + prev / temporalWeight;
						if (next >= 128) next -= 256;
						current = next;
					} else if (Math.abs(current) < Math.abs(prev)) {
						int next = current * (temporalWeight - 1) / temporalWeight + prev / temporalWeight;
						if (next >= 128) next -= 256;
						current = next;
					}
					result[idx] = (byte)current;
				}
			}
		}
		// The blended output, not the raw input, becomes the reference for the next frame.
		previousPhase = result;
		return result;
	}

	protected byte[] temporalAverage(byte[] data, int rows, int stride, int firstCol,
			int lastCol) {
		// Same first-frame and size-change rule as temporalSmooth, but with its own stored frame.
		if (previousSmoothed == null || previousSmoothed.length != data.length) {
			previousSmoothed = data;
			return data;
		}
		byte[] result = new byte[data.length];
		for (int row = 0; row < rows; row++) {
			for (int col = firstCol; col <= lastCol; col++) {
				int idx = row * stride + col;
				// Rising values pass at once and falling ones decay. Example with weight 2: 40
				// after 200 gives 20 + 100 = 120. Weight 0 or 1 passes the value through, as in
				// temporalSmooth.
				if ((data[idx] & 255) > (previousSmoothed[idx] & 255) || temporalWeight <= 1) {
					result[idx] = data[idx];
				} else {
					int current = data[idx] & 255;
					int prev = previousSmoothed[idx] & 255;
					int next = current * (temporalWeight - 1) / temporalWeight + prev / temporalWeight;
					result[idx] = (byte)next;
				}
			}
		}
		// Stores the output, so a decayed value keeps decaying over later frames.
		previousSmoothed = result;
		return result;
	}

	protected byte[] interpolateVertical(byte[] data, int rows, int stride, int firstCol,
			int lastCol) {
		// Source row r lands on row 2r and the odd rows between them get midpoints, so 21 rows
		// become 41. Cells outside the column range stay 0.
		int newHeight = rows * 2 - 1;
		byte[] result = new byte[newHeight * stride];
		for (int row = 0; row < rows; row++) {
			for (int col = firstCol; col <= lastCol; col++) {
				int src = row * stride + col;
				int dst = row * 2 * stride + col;
				result[dst] = data[src];
			}
		}
		for (int row = 1; row < newHeight; row += 2) {
			for (int col = firstCol; col <= lastCol; col++) {
				int above = result[(row - 1) * stride + col];
				int below = result[(row + 1) * stride + col];
				// Opposite signs 128 or more apart are unwrapped before averaging. Example: 100
				// above -100 makes below 156 and mid 128, stored as -128; without the unwrap the
				// midpoint would be 0.
				if ((above > 0 && below < 0) || (above < 0 && below > 0)) {
					if (above > below) {
						if (above - below >= 128) below += 256;
					} else {
						if (below - above >= 128) above += 256;
					}
				}
				int mid = (above + below) / 2;
				if (mid >= 128) mid -= 256;
				result[row * stride + col] = (byte)mid;
			}
		}
		return result;
	}

	protected byte[] interpolateHorizontal(byte[] data, int rows, int stride, int firstCol,
			int lastCol) {
		// Each 256-wide source row becomes a 512-wide row: with stride 256, row r starts at r *
		// 512.
		byte[] result = new byte[rows * stride * 2];
		for (int row = 0; row < rows; row++) {
			for (int col = firstCol; col <= lastCol; col++) {
				int src = row * stride + col;
				int dst = row * 2 * stride + col * 2;
				result[dst] = data[src];
			}
			// Odd columns from 2*firstCol+1 to 2*lastCol-1 get midpoints. With firstCol 10 and
			// lastCol 20, data lands on even columns 20 to 40 and columns 21 to 39 are filled. The
			// wraparound rule is the same as in interpolateVertical.
			for (int col = firstCol * 2 + 1; col < lastCol * 2; col += 2) {
				int idx = row * 2 * stride + col;
				int left = result[idx - 1];
				int right = result[idx + 1];
				if ((left > 0 && right < 0) || (left < 0 && right > 0)) {
					if (left > right) {
						if (left - right >= 128) right += 256;
					} else {
						if (right - left >= 128) left += 256;
					}
				}
				int mid = (left + right) / 2;
				if (mid >= 128) mid -= 256;
				result[idx] = (byte)mid;
			}
		}
		return result;
	}

	protected byte[] averageInterpolateVertical(byte[] data, int rows, int stride, int firstCol,
			int lastCol) {
		int newHeight = rows * 2 - 1;
		byte[] result = new byte[newHeight * stride];
		for (int row = 0; row < rows; row++) {
			for (int col = firstCol; col <= lastCol; col++) {
				int src = row * stride + col;
				int dst = row * 2 * stride + col;
				result[dst] = data[src];
			}
		}
		for (int row = 1; row < newHeight; row += 2) {
			for (int col = firstCol; col <= lastCol; col++) {
				// Plain unsigned average with no wraparound: 200 and 100 give 150.
				int above = result[(row - 1) * stride + col] & 255;
				int below = result[(row + 1) * stride + col] & 255;
				int mid = (above + below) / 2;
				mid &= 255;
				result[row * stride + col] = (byte)mid;
			}
		}
		return result;
	}

	protected byte[] averageInterpolateHorizontal(byte[] data, int rows, int stride, int firstCol,
			int lastCol) {
		byte[] result = new byte[rows * stride * 2];
		for (int row = 0; row < rows; row++) {
			for (int col = firstCol; col <= lastCol; col++) {
				int src = row * stride + col;
				int dst = row * 2 * stride + col * 2;
				result[dst] = data[src];
			}
			// Same column layout as interpolateHorizontal, but the midpoint is the unsigned mean.
			for (int col = firstCol * 2 + 1; col < lastCol * 2; col += 2) {
				int idx = row * 2 * stride + col;
				int left = result[idx - 1] & 255;
				int right = result[idx + 1] & 255;
				int mid = (left + right) / 2;
				mid &= 255;
				result[idx] = (byte)mid;
			}
		}
		return result;
	}

	// Zeroes cells that were non-trivial in fewer than 3 of the last 5 frames.
	protected byte[] temporalMask(byte[] data, int rows, int stride, int firstCol,
			int lastCol) {
		byte[] temp = new byte[data.length];
		// Marks a cell 1 when its signed value is at least 2 in magnitude. This covers the full
		// stride of every row, not just the column range.
		for (int i = 0; i < rows * stride; i++) {
			if (data[i] > -2 && data[i] < 2) {
				temp[i] = 0;
			} else {
				temp[i] = 1;
			}
		}
		// Masks of a different size cannot be counted together, so the history restarts.
		if (maskHistory.size() > 0 && maskHistory.get(0).length != temp.length)
			maskHistory.clear();
		maskHistory.add(temp);
		while (maskHistory.size() > 5)
			maskHistory.remove(0);
		// Until five frames are stored, the input array is returned as it is.
		if (maskHistory.size() < 5)
			return data;
		byte[] result = new byte[rows * stride];
		System.arraycopy(data, 0, result, 0, result.length);
		for (int i = 0; i < result.length; i++) {
			int count = 0;
			for (int ki = 0; ki < 5; ki++)
				count += maskHistory.get(ki)[i];
			// The count includes the current frame. Example: values 5, 0, 0, 7 and 1 over five
			// frames mark 1, 0, 0, 1 and 0, a count of 2, so the cell is cleared.
			if (count < 3) {
				result[i] = 0;
			}
		}
		return result;
	}

	protected byte[] sequenceTemporalMask(byte[] data, int rows, int stride, int firstCol,
			int lastCol) {
		// Same rule as temporalMask, but applied to its own history.
		byte[] temp = new byte[data.length];
		for (int i = 0; i < rows * stride; i++) {
			if (data[i] < 2 && data[i] > -2) {
				temp[i] = 0;
			} else {
				temp[i] = 1;
			}
		}
		if (sequenceMaskHistory.size() > 0 && temp.length != sequenceMaskHistory.get(0).length) {
			sequenceMaskHistory.clear();
		}
		sequenceMaskHistory.add(temp);
		while (sequenceMaskHistory.size() > 5) {
			sequenceMaskHistory.remove(0);
		}
		if (sequenceMaskHistory.size() < 5) {
			return data;
		}
		byte[] result = new byte[rows * stride];
		System.arraycopy(data, 0, result, 0, result.length);
		for (int i = 0; i < result.length; i++) {
			int count = 0;
			for (int ki = 0; ki < 5; ki++)
				count += sequenceMaskHistory.get(ki)[i];
			if (count < 3) {
				result[i] = 0;
			}
		}
		return result;
	}

	// Picks the window value with the smallest summed circular distance to the others.
	protected byte[] vectorMedianFilter(byte[] data, int rows, int stride, int firstCol,
			int lastCol, int passes, int kernelSize) {
		byte[] temp = new byte[data.length];
		System.arraycopy(data, 0, temp, 0, data.length);
		int off = kernelSize / 2;
		byte[] temp2 = new byte[data.length];
		for (int iter = 0; iter < passes; iter++) {
			System.arraycopy(temp, 0, temp2, 0, temp.length);
			for (int row = 0; row < rows; row++) {
				for (int col = firstCol; col <= lastCol; col++) {
					byte[] temp3 = new byte[49];
					int pos = 0;
					for (int ky = row - off; ky <= row + off; ky++) {
						if (ky < 0 || ky >= rows) continue;
						for (int kx = col - off; kx <= col + off; kx++) {
							if (kx < firstCol || kx > lastCol) continue;
							temp3[pos] = temp2[ky * 256 + kx];
							pos++;
						}
					}
					// No score can reach 65536, since at most 48 other values add at most 128
					// each. So the first candidate always sets a best, and later ties keep the
					// earlier one.
					int minScore = 65536;
					int bestIdx = 0;
					for (int i = 0; i < pos; i++) {
						int candidate = temp3[i];
						int score = 0;
						for (int j = 0; j < pos; j++) {
							if (i != j) {
								int diff = candidate - temp3[j];
								if (diff < 0) diff = -diff;
								// The distance is circular: 120 and -120 differ by 240, which
								// counts as 16.
								if (diff > 128) diff = 256 - diff;
								score += diff;
							}
						}
						if (score < minScore) {
							minScore = score;
							bestIdx = i;
						}
					}
					temp[row * 256 + col] = temp3[bestIdx];
				}
			}
		}
		byte[] result = new byte[data.length];
		System.arraycopy(temp, 0, result, 0, data.length);
		return result;
	}
	
	// Same as vectorMedianFilter, but skips the four diagonal neighbours.
	protected byte[] vectorMedianExcludeCross(byte[] data, int rows, int stride, int firstCol,
			int lastCol, int passes, int kernelSize) {
		byte[] temp = new byte[data.length];
		System.arraycopy(data, 0, temp, 0, data.length);
		int off = kernelSize / 2;
		byte[] temp2 = new byte[data.length];
		for (int iter = 0; iter < passes; iter++) {
			System.arraycopy(temp, 0, temp2, 0, temp.length);
			for (int row = 0; row < rows; row++) {
				for (int col = firstCol; col <= lastCol; col++) {
					byte[] temp3 = new byte[49];
					int pos = 0;
					for (int ky = row - off; ky <= row + off; ky++) {
						if (ky < 0 || ky >= rows) continue;
						for (int kx = col - off; kx <= col + off; kx++) {
							if (kx < firstCol || kx > lastCol) continue;
							int rowOff = ky - row;
							int colOff = kx - col;
							// Only the four diagonals at distance 1 are dropped. A 3x3 kernel
							// therefore gives a five-cell plus shape, while a 5x5 kernel keeps its
							// outer corners.
							if (!(rowOff == -1 && colOff == -1) && !(rowOff == -1 && colOff == 1)
									&& !(rowOff == 1 && colOff == -1) && !(rowOff == 1 && colOff == 1)) {
								temp3[pos] = temp2[ky * 256 + kx];
								pos++;
							}
						}
					}

					int minScore = 65536;
					int bestIdx = 0;
					for (int i = 0; i < pos; i++) {
						int candidate = temp3[i];
						int score = 0;
						for (int j = 0; j < pos; j++) {
							if (i == j) continue;
							int diff = candidate - temp3[j];
							if (diff < 0)
								diff = -diff;
							if (diff > 128)
								diff = 256 - diff;
							score += diff;
						}
						if (score < minScore) {
							minScore = score;
							bestIdx = i;
						}
					}
					temp[row * 256 + col] = temp3[bestIdx];
				}
			}
		}
		byte[] result = new byte[data.length];
		System.arraycopy(temp, 0, result, 0, data.length);
		return result;
	}
	
	/**
	 * Writes into data in place. Each pass first copies data to temp and reads only from that
	 * copy, so the order in which cells are visited does not matter.
	 */
	protected byte[] medianFilter(byte[] data, int rows, int stride, int firstCol,
			int lastCol, int passes, int kernelSize) {
		int off = kernelSize / 2;
		byte[] temp = new byte[data.length];
		for (int iter = 0; iter < passes; iter++) {
			System.arraycopy(data, 0, temp, 0, data.length);
			for (int row = 0; row < rows; row++) {
				for (int col = firstCol; col <= lastCol; col++) {
					byte[] temp3 = new byte[49];
					int pos = 0;
					for (int ky = row - off; ky <= row + off; ky++) {
						if (ky < 0 || ky >= rows) continue;
						for (int kx = col - off; kx <= col + off; kx++) {
							if (kx < firstCol || kx > lastCol) continue;
							temp3[pos] = temp[ky * stride + kx];
							pos++;
						}
					}

					// Bubble sort on unsigned values. pos / 2 picks the upper middle value for an
					// even count: a corner window of 10, 20, 30 and 40 gives 30.
					for (int i = 0; i < pos - 1; i++) {
						for (int j = 0; j < pos - i - 1; j++) {
							int cur = temp3[j] & 255;
							int next = temp3[j + 1] & 255;
							if (cur > next) {
								byte swap = temp3[j];
								temp3[j] = temp3[j + 1];
								temp3[j + 1] = swap;
							}
						}
					}
					data[row * stride + col] = temp3[pos / 2];
				}
			}
		}
		return data;
	}

	protected byte[] medianExcludeCross(byte[] data, int rows, int stride, int firstCol,
			int lastCol, int passes, int kernelSize) {
		int off = kernelSize / 2;
		byte[] temp = new byte[data.length];
		for (int iter = 0; iter < passes; iter++) {
			System.arraycopy(data, 0, temp, 0, data.length);
			for (int row = 0; row < rows; row++) {
				for (int col = firstCol; col <= lastCol; col++) {
					byte[] temp3 = new byte[49];
					int pos = 0;
					for (int ky = row - off; ky <= row + off; ky++) {
						if (ky < 0 || ky >= rows) continue;
						for (int kx = col - off; kx <= col + off; kx++) {
							if (kx < firstCol || kx > lastCol) continue;
							int rowOff = ky - row;
							int colOff = kx - col;
							// Same plus-shaped window as vectorMedianExcludeCross, but the values
							// are ranked as unsigned bytes.
							if (!(rowOff == -1 && colOff == -1) && !(rowOff == -1 && colOff == 1)
									&& !(rowOff == 1 && colOff == -1) && !(rowOff == 1 && colOff == 1)) {
								temp3[pos] = temp[ky * stride + kx];
								pos++;
							}
						}
					}
					for (int i = 0; i < pos - 1; i++) {
						for (int j = 0; j < pos - i - 1; j++) {
							int cur = temp3[j] & 255;
							int next = temp3[j + 1] & 255;
							if (cur > next) {
								byte swap = temp3[j];
								temp3[j] = temp3[j + 1];
								temp3[j + 1] = swap;
							}
						}
					}
					data[row * stride + col] = temp3[pos / 2];
				}
			}
		}
		return data;
	}
	
	/**
	 * Signed-phase pipeline. It returns a 512-wide frame that is srcHeight rows tall, or 2 *
	 * srcHeight - 1 rows when doubleResolution is set.
	 */
	public byte[] filterFrame(byte[] data, byte[] originalData, int startRow, int endRow, int startCol,
			int endCol) {
		// Builds the tables smoothPhase reads; later calls return at once.
		initTables();
		// Example: rows 10 to 50 give 41 source rows, or 50/2 - 10/2 + 1 = 21 when
		// doubleResolution halves the source.
		int srcHeight = doubleResolution ? endRow / 2 - startRow / 2 + 1 : endRow - startRow + 1;
		byte[] shifted = data;
		if (shiftEnabled) {
			shifted = shiftRows(data, shiftAmount);
		}
		int interFilterPasses;
		int kernelSize;
		if (filterType == 1) {
			interFilterPasses = 2;
			kernelSize = 3;
		} else if (filterType == 2) {
			interFilterPasses = 1;
			kernelSize = 5;
		} else {
			interFilterPasses = 1;
			kernelSize = 3;
		}
		int smoothIters;
		if (smoothLevel == 1) {
			smoothIters = 1;
		} else if (smoothLevel == 2) {
			smoothIters = 2;
		} else {
			smoothIters = 0;
		}
		if (correctionEnabled) {
			// the correction works in place on the shifted frame
			data = applyCorrection(shifted, originalData, startRow, endRow, correctionValue);
		} else {
			data = shifted;
		}
		if (useSpatialFilter) {
			// Column bounds are halved because the working grid stays 256 wide until
			// interpolateHorizontal doubles it.
			int halfStartCol = startCol / 2;
			int halfEndCol = endCol / 2;
			data = vectorMedianExcludeCross(data, srcHeight, 256, halfStartCol, halfEndCol, 1, 3);
			data = interpolateHorizontal(data, srcHeight, 256, halfStartCol, halfEndCol);
			if (doubleResolution) {
				data = interpolateVertical(data, srcHeight, 512, startCol, endCol);
			}
		} else {
			int halfStartCol = startCol / 2;
			int halfEndCol = endCol / 2;
			data = vectorMedianFilter(data, srcHeight, 256, halfStartCol, halfEndCol, interFilterPasses, kernelSize);
			if (smoothIters > 0) {
				data = smoothPhase(data, srcHeight, 256, halfStartCol, halfEndCol, smoothIters, 3);
			}
			data = temporalMask(data, srcHeight, 256, halfStartCol, halfEndCol);
			data = interpolateHorizontal(data, srcHeight, 256, halfStartCol, halfEndCol);
			if (doubleResolution) {
				data = interpolateVertical(data, srcHeight, 512, startCol, endCol);
				// Keeps the height in step with the interpolated frame, so the later 512-wide
				// passes cover every row.
				srcHeight = srcHeight * 2 - 1;
			}
			for (int pass = 0; pass < 1; pass++) {
				// The return value is not used, because minMaxFilter changes data in place.
				minMaxFilter(data, srcHeight, 512, startCol, endCol);
			}
			// The blend runs on the final 512-wide frame, so previousPhase holds frames of that
			// size.
			data = temporalSmooth(data, srcHeight, 512, startCol, endCol);
		}
		return data;
	}
	
	/**
	 * Unsigned counterpart of filterFrame with the same setup and branch layout. It uses plain
	 * medians, a mean instead of circular smoothing, the sequence mask, average interpolation, a
	 * dilate-then-erode pass and temporalAverage. None of these read the lookup tables, so it does
	 * not call initTables.
	 */
	public byte[] filterFrameAlt(byte[] data, byte[] originalData, int startRow, int endRow, int startCol,
			int endCol) {
		int srcHeight = doubleResolution ? endRow / 2 - startRow / 2 + 1 : endRow - startRow + 1;
		byte[] shifted = data;
		if (shiftEnabled) {
			shifted = shiftRows(data, shiftAmount);
		}
		int interFilterPasses;
		int kernelSize;
		if (filterType == 1) {
			interFilterPasses = 2;
			kernelSize = 3;
		} else if (filterType == 2) {
			interFilterPasses = 1;
			kernelSize = 5;
		} else {
			interFilterPasses = 1;
			kernelSize = 3;
		}
		int smoothIters;
		if (smoothLevel == 1) {
			smoothIters = 1;
		} else if (smoothLevel == 2) {
			smoothIters = 2;
		} else {
			smoothIters = 0;
		}
		if (correctionEnabled) {
			// the correction works in place on the shifted frame
			data = applyCorrection(shifted, originalData, startRow, endRow, correctionValue);
		} else {
			data = shifted;
		}
		if (useSpatialFilter) {
			int halfStartCol = startCol / 2;
			int halfEndCol = endCol / 2;
			data = medianExcludeCross(data, srcHeight, 256, halfStartCol, halfEndCol, 1, 3);
			data = averageInterpolateHorizontal(data, srcHeight, 256, halfStartCol, halfEndCol);
			if (doubleResolution) {
				data = averageInterpolateVertical(data, srcHeight, 512, startCol, endCol);
			}
		} else {
			int halfStartCol = startCol / 2;
			int halfEndCol = endCol / 2;
			data = medianFilter(data, srcHeight, 256, halfStartCol, halfEndCol, interFilterPasses, kernelSize);
			if (smoothIters > 0) {
				data = meanFilter(data, srcHeight, 256, halfStartCol, halfEndCol, smoothIters, 3);
			}
			data = sequenceTemporalMask(data, srcHeight, 256, halfStartCol, halfEndCol);
			data = averageInterpolateHorizontal(data, srcHeight, 256, halfStartCol, halfEndCol);
			if (doubleResolution) {
				data = averageInterpolateVertical(data, srcHeight, 512, startCol, endCol);
				srcHeight = srcHeight * 2 - 1;
			}
			for (int pass = 0; pass < 1; pass++) {
				// The return value is not used, because dilateErode works in place.
				dilateErode(data, srcHeight, 512, startCol, endCol);
			}
			data = temporalAverage(data, srcHeight, 512, startCol, endCol);
		}
		return data;
	}

	public void setDoubleResolution(boolean active) {
		doubleResolution = active;
	}

	public void setIgnored(boolean value) {
	}

	public void setSmoothLevel(int level) {
		this.smoothLevel = level;
	}

	public void setFilterType(int filter) {
		this.filterType = filter;
	}

	public void setTemporalWeight(int w) {
		this.temporalWeight = w;
	}
}
