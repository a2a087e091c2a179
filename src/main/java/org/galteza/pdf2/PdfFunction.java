/*
 * Builds and evaluates the four PDF function types (sampled, exponential, stitching and PostScript
 * calculator) from a PDF dictionary or stream. parse reads FunctionType and hands the object to
 * the matching build method, which extracts its arrays. The result is cached in a static weak map
 * keyed on the source object; that map is the only shared state, and the synchronized parse guards
 * it. Each apply checks the array lengths it depends on, clamps inputs to Domain in the caller's
 * array, computes the outputs and clamps them to Range when one is given. Stitching functions
 * delegate to parsed subfunctions, and sampled functions unpack bit-packed samples and interpolate
 * linearly across the grid. Calculator programs are turned into a float array whose operators are
 * NaN bit patterns, and a fresh stack interpreter runs that array on each call.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.WeakHashMap;

import net.sf.retrotranslator.runtime.java.lang._Math;
import net.sf.retrotranslator.runtime.java.util._Arrays;
import org.galteza.util.ByteBuffer;
import org.galteza.util.SeekableInputStream;
import org.galteza.util.SemiSeekableInputStream;

/**
 * Defines a function that maps one or more float values onto one or more float values.
 * Caching and utility methods used by all internal functions.
 */
abstract class PdfFunction {

	// Parsed functions, keyed on the PDF object they were read from
	private static WeakHashMap cache = new WeakHashMap();
	
	/**
	 * Return a function according to its type.
	 * NB: the Object may be a Dictionary or Stream
	 */
	static synchronized PdfFunction parse(PdfObject dict) { 
		// The map is keyed on the PdfObject itself, so the same object always yields the same
		// function instance. WeakHashMap drops an entry once its key is no longer strongly
		// reachable, and it is not thread-safe, which is why the method is synchronized.
		// buildStitching calls parse again for subfunctions, and the lock is reentrant.
		PdfFunction func = (PdfFunction)cache.get(dict);
		if (func==null) {
			if (dict instanceof PdfDictionary) {
				// Types 0 and 4 are cast to streams and types 2 and 3 to dictionaries, so an
				// object of the wrong kind fails here with ClassCastException.
				int type = ((PdfDictionary)dict).getNumber("FunctionType").intValue();
				if (type==0) {
					func = buildSampled((PdfStream2)dict);
				} else if (type==2) {
					func = buildExponential((PdfDictionary2)dict);
				} else if (type==3) {
					func = buildStitching((PdfDictionary2)dict);
				} else if (type==4) {
					func = buildPostScript((PdfStream2)dict);
				} else {
					throw new IllegalArgumentException("Unknown function type "+type);
				}
				// The entry is stored only after a build succeeds, so an object that fails to
				// build throws again on every later call instead of being cached.
				cache.put(dict, func);
			} else {
				throw new ClassCastException("Function must be a Dictionary or Stream");
			}
		}
		return func;
	}
	
	/**
	 * in.length and out.length must match the function's input and output counts. Implementations
	 * clamp in to the domain in place, so the caller's array may be changed.
	 */
	abstract void apply(float in[], float out[]);

	/**
	 * Clip all the values in "in" to the domain
	 */
	private static void clip(float in[], float dom[]) {
		// Domain holds min,max pairs, so input i is clamped to dom[2i]..dom[2i+1], and dom needs
		// at least 2*in.length entries; e.g. dom [0,1] turns 1.4 into 1.0.
		for (int i=0;i<in.length;i++) {
			in[i] = Math.min(Math.max(dom[i*2],in[i]),dom[i*2+1]);
		}
	}
	
	// Exponential interpolation function (type 2)
	private static class ExponentialFunction extends PdfFunction {
		private final float domain[],range[],c0[],c1[];
		private final float exponent;
		ExponentialFunction(float dom[],float range[],float N,float c0[],float c1[]) {
			this.domain = dom;
			this.range = range;
			this.exponent = N;
			this.c0 = c0;
			this.c1 = c1;
		}
		void apply(float in[],float out[]) {
			// Exactly one input is allowed; when Range is present, out must have half as many
			// entries as Range. Without Range the output count comes from out.length alone.
			if (in.length!=1 || (range!=null && range.length!=out.length*2)) {
				throw new IllegalArgumentException("Exponential function requires 1x"+(range==null?"n":Integer.toString(range.length/2))+" not "+in.length+"x"+out.length);
			}
			clip(in, domain);
			for (int i=0, l=out.length; i<l; i++) {
				// A missing C0 or C1 defaults to 0 or 1 for every output, so the default curve is
				// in^N; e.g. N=2 and input 0.5 give 0.25.
				float c0 = this.c0==null ? 0 : this.c0[i];
				float c1 = this.c1==null ? 1 : this.c1[i];
				out[i] = c0 + (float)Math.pow(in[0],exponent) * (c1-c0);
			}
			if (range!=null) {
				clip(out,range);
			}
		}
		public int hashCode() {
			// Zero marks a hash not yet computed, so a hash that really is zero is recomputed on
			// each call.
			if (hashCache==0) {
				hashCache = _Arrays.hashCode(domain)^_Arrays.hashCode(range)^Float.floatToIntBits(exponent)^_Arrays.hashCode(c0)^_Arrays.hashCode(c1);
			}
			return hashCache;
		}
		public boolean equals(Object other) {
			if (other==this) return true;
			else if (other instanceof ExponentialFunction) {
				ExponentialFunction f = (ExponentialFunction)other;
				// Functions are equal when all parsed parameters match, so functions built from
				// different objects with the same content compare equal; Arrays.equals treats two
				// nulls as equal.
				if (Arrays.equals(domain, f.domain) && 
							Arrays.equals(range, f.range) && exponent==f.exponent && 
							Arrays.equals(c0, f.c0) && Arrays.equals(c1, f.c1))
					return true;
			}
			return false;
					
		}
		private int hashCache;
	}

	private static PdfFunction buildExponential(PdfDictionary2 dict) {
		// Domain and N are read unconditionally. Range, C0 and C1 are optional and stay null when
		// absent, and apply treats null as no clipping or the default coefficients.
		float dom[] = dict.getArray("Domain").toFloatArray(null);
		float range[] = dict.has("Range") ? dict.getArray("Range").toFloatArray(null) : null;
		float exponent = dict.getNumber("N").floatValue();
		float c0[] = dict.has("C0") ? dict.getArray("C0").toFloatArray(null) : null;
		float c1[] = dict.has("C1") ? dict.getArray("C1").toFloatArray(null) : null;
		
		return new ExponentialFunction(dom, range, exponent, c0, c1);
	}

	// Stitching function (type 3)
	private static class StitchingFunction extends PdfFunction {
		private final float domain[],range[],bounds[],encode[];
		private final PdfFunction functions[];
		StitchingFunction(float domain[],float range[],float bounds[],float encode[],PdfFunction functions[]) {
			this.domain = domain;
			this.range = range;
			this.bounds = bounds;
			this.encode = encode;
			this.functions = functions;
		}
		void apply(float in[],float out[]) {
			if (in.length!=1) {
				throw new IllegalArgumentException("Stitching function requires 1x"+(range==null?"n":Integer.toString(range.length/2))+" not "+in.length+"x"+out.length);
			}
			// in[0] is clamped here and then overwritten below with its encoded value, both in the
			// caller's array.
			clip(in, domain);
	
			for (int i=0; i<functions.length; i++) {
				// Subfunction i covers [d0,d1), from the previous bound (or the domain start) to
				// the next bound (or the domain end). Only the last interval includes its upper
				// end, so the domain maximum still matches. Example: domain [0,1], bounds [0.5],
				// encode [0,1,0,1]; the input 0.75 is not below 0.5, matches i=1, and is remapped
				// to 0.5 for functions[1].
				float d0 = (i==0 ? domain[0] : bounds[i-1]);
				float d1 = (i==functions.length-1 ? domain[1] : bounds[i]);
				if (in[0]>=d0 && (i==functions.length-1?in[0]<=d1:in[0]<d1)) {
					float e0 = encode[2*i], e1 = encode[2*i+1];
					// A zero-width interval skips remap and takes that interval's second Encode
					// value directly.
					if (d0!=d1) {
						in[0] = remap(in[0], d0, d1, e0, e1);
					} else {
						in[0] = encode[2*i+1];
					}
					// out is written only by the chosen subfunction; if no interval matches, out
					// keeps whatever it held before range clipping.
					functions[i].apply(in, out);
					break;
				}
			}
			if (range!=null) {
				clip(out, range);
			}
		}
		public int hashCode() {
			if (hashCache==0) {
				// Hashing the functions array uses each subfunction's own hashCode, so this hash
				// changes with the subfunctions' parameters.
				hashCache = _Arrays.hashCode(domain)^_Arrays.hashCode(range)^_Arrays.hashCode(bounds)^_Arrays.hashCode(encode)^_Arrays.hashCode(functions);
			}
			return hashCache;
		}
		public boolean equals(Object other) {
			if (other==this) return true;
			else if (other instanceof StitchingFunction) {
				StitchingFunction f = (StitchingFunction)other;
				if (Arrays.equals(domain, f.domain) && 
							Arrays.equals(range, f.range) && Arrays.equals(bounds, f.bounds) && 
							Arrays.equals(functions, f.functions) && Arrays.equals(encode, f.encode))
					return true;
			}
			return false;
					
		}
		private int hashCache;
	}

	private static PdfFunction buildStitching(PdfDictionary2 dict) {
		float domain[] = dict.getArray("Domain").toFloatArray(null);
		float range[] = dict.has("Range") ? dict.getArray("Range").toFloatArray(null) : null;
		// With n subfunctions, apply reads bounds[0..n-2] and encode[0..2n-1], so Bounds and
		// Encode need at least those lengths.
		float bounds[] = dict.getArray("Bounds").toFloatArray(null);
		float encode[] = dict.getArray("Encode").toFloatArray(null);
		PdfArray functionArray = dict.getArray("Functions");
		PdfFunction functions[] = new PdfFunction[functionArray.size()];
		for (int i=0; i<functions.length; i++) {
			// Subfunctions go through parse, so they share the cache, and one object referenced
			// twice is built only once.
			functions[i] = parse(functionArray.getObject(i));
		}
		return new StitchingFunction(domain, range, bounds, encode, functions);
	}

	// Sampled function (type 0)
	private static PdfFunction buildSampled(PdfStream2 dict) {
		float domain[] = dict.getArray("Domain").toFloatArray(null);
		float range[] = dict.getArray("Range").toFloatArray(null);
		// Encode holds two entries per input and decode two per output, sized from Domain and
		// Range.
		float encode[] = new float[domain.length];
		float decode[] = new float[range.length];
		int outputCount = range.length/2;
		int order = dict.has("Order") ? dict.getNumber("Order").intValue() : 1;	// read, but only linear interpolation is done
		PdfArray sizeArray = dict.getArray("Size");
		int size[] = new int[sizeArray.size()];
		for (int i=0;i<size.length;i++) {
			size[i] = sizeArray.getNumberAt(i).intValue();
			if (size[i]<1) {
				throw new IllegalArgumentException("Invalid Size "+size[i]+" in Type 0 function");
			}
		}
		PdfArray encodeArray = dict.getArray("Encode");
		for (int i=0;i<encode.length;i++) {
			// The default Encode maps each input's domain onto grid coordinates [0, size-1]; i>>1
			// picks the input for entry i, so Size [5] gives Encode [0,4].
			encode[i] = encodeArray!=null ? encodeArray.getNumberAt(i).floatValue() : (i%2==0 ? 0 : size[i>>1]-1);
		}
		PdfArray decodeArray = dict.getArray("Decode");
		for (int i=0;i<decode.length;i++) {
			decode[i] = decodeArray!=null ? decodeArray.getNumberAt(i).floatValue() : range[i];
		}
		// The total is outputs times the product of the sizes. It is kept in a long and checked
		// after each multiply, so it never overflows before the int cast; e.g. 3 outputs and Size
		// [2,3] give 18 samples.
		long sampleCount = outputCount;
		for (int i=0;i<size.length;i++) {
			sampleCount *= size[i];
			if (sampleCount>Integer.MAX_VALUE) {
				throw new IllegalArgumentException("Too many samples in Type 0 function");
			}
		}
		int bitsPerSample = dict.getNumber("BitsPerSample").intValue();
		// Samples are stored in grid order, with the outputCount values of each grid point
		// adjacent and input 0 varying fastest, matching the offsets computed in apply.
		int samples[] = new int[(int)sampleCount];
		// A 32-bit sample cannot fit a positive int, so it is read as its top 31 bits and maxValue
		// becomes 2^31-1.
		if (bitsPerSample==32) {
			bitsPerSample = 31;
		}
		// maxValue is the largest raw sample and maps to the top of the Decode interval; e.g. 8
		// bits give 255.
		int maxValue = (int)Math.pow(2, bitsPerSample) - 1;
		InputStream in = null;
		try {
			in = dict.getInputStream();
			int index = 0;
			int c;
			// Samples are packed most significant bits first across one continuous byte stream.
			// The index guard discards bits and bytes past the last needed sample, and if the
			// stream ends early the remaining samples stay 0. A BitsPerSample with no case below
			// leaves every sample 0.
			while ((c=in.read())>=0) {
				switch (bitsPerSample) {
					case 1:
						for (int shift=7;shift>=0;shift--) {
							if (index<samples.length) samples[index++] = c>>shift & 1;
						}
						break;
					case 2:
						for (int shift=6;shift>=0;shift-=2) {
							if (index<samples.length) samples[index++] = c>>shift & 3;
						}
						break;
					case 4:
						for (int shift=4;shift>=0;shift-=4) {
							if (index<samples.length) samples[index++] = c>>shift & 0xf;
						}
						break;
					case 8:
						if (index<samples.length) samples[index++] = c & 0xff;
						break;
					case 12:
						// Two 12-bit samples span three bytes: the first is the first byte plus
						// the high nibble of the second, and the next is the low nibble plus the
						// third byte.
						int c2 = in.read();
						if (index<samples.length) samples[index++] = (c<<4) + (c2>>4);
						if (index<samples.length) samples[index++] = ((c2&0xf)<<8) + in.read();
						break;
					case 16:
						if (index<samples.length) samples[index++] = (c<<8) + in.read();
						break;
					case 24:
						if (index<samples.length) samples[index++] = (c<<16) + (in.read()<<8) + in.read();
						break;
					case 31:
						// Four bytes are read and the lowest bit of the last is dropped, which
						// keeps the top 31 of the 32 sample bits.
						if (index<samples.length) samples[index++] = (c<<23) + (in.read()<<15) + (in.read()<<7) + (in.read()>>1);
						break;
				}
			}
		} catch (IOException e) {
			// The method declares no checked exception, so the wrapper returned here must be
			// unchecked.
			throw PdfObject.wrapExceptionWithMessage("IOException reading Type 0 samples", e);
		} finally {
			// Close failures are swallowed, so the built function or the earlier exception is what
			// reaches the caller.
			if (in!=null) {
				try {
					in.close();
				} catch (Exception e) {}
			}
		}
		return new SampledFunction(domain, encode, samples, size, maxValue, decode, range);
	}
	
	private static final class SampledFunction extends PdfFunction {
		private final int samples[], size[];
		private final float domain[], range[], encode[], decode[];
		private final int inputCount, outputCount, maxValue;
		SampledFunction(float domain[],float encode[], int samples[], int size[], int maxValue, float decode[], float range[]) {
			this.domain = domain;
			this.encode = encode;
			this.samples = samples;
			this.maxValue = maxValue;
			this.size = size;
			this.decode = decode;
			this.range = range;
			this.inputCount = encode.length>>1;
			this.outputCount = decode.length>>1;
		}
		
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append("{sampledfunc ").append(inputCount).append("x").append(outputCount).append(": dom=");
			sb.append(formatFloats(domain)).append(" range=").append(formatFloats(range));
			sb.append(" size=").append(formatInts(size)).append(" encode=").append(formatFloats(encode));
			sb.append(" decode=").append(formatFloats(decode)).append(" samples=").append(formatInts(samples));
			sb.append("}");
			return sb.toString();
		}
			
		void apply(float in[], float out[]) {
			final int samples[] = this.samples;
			final int outputCount = this.outputCount, inputCount = this.inputCount;
			final float decode[] = this.decode;
			if (in.length!=inputCount || out.length!=outputCount) {
				throw new IllegalArgumentException("Sampled function requires "+inputCount+"x"+outputCount+" not "+in.length+"x"+out.length);
			}
			clip(in,domain);
			// z is in grid coordinates. At or below 0 it uses the first point's samples, at or
			// beyond size-1 the last point's, and otherwise it blends the point at floor(z) with
			// the next one. Example: Size [3], Encode [0,2], z=1.25 and one output give samples[1]
			// + 0.25*(samples[2]-samples[1]), which is then decoded.
			if (inputCount==1) {
				// Common case of a single input
				float z = remap(in[0], domain[0], domain[1], encode[0], encode[1]);
				if (z<=0) {
					for (int i=0;i<outputCount;i++) {
						// Raw samples are mapped from [0,maxValue] onto the output's Decode pair;
						// e.g. 8 bits, Decode [0,1] and sample 51 give 0.2.
						out[i] = remap(samples[i], 0, maxValue, decode[2*i], decode[2*i+1]);
					}
				} else if (z>=size[0]-1) {
					int offset = (size[0]-1)*outputCount;
					for (int i=0;i<outputCount;i++) {
						out[i] = remap(samples[offset+i], 0, maxValue, decode[2*i], decode[2*i+1]);
					}
					z = size[0]-1;
				} else {
					// Interpolate between the two neighbouring samples
					int offset = floorToInt(z) * outputCount;
					for (int i=0;i<outputCount;i++) {
						int s0 = samples[offset+i];
						int s1 = samples[offset+outputCount+i];
						out[i] = remap(interpolate(z, s0, s1), 0, maxValue, decode[2*i], decode[2*i+1]); 
					}
				}
				
			} else {
				// Multi-input case: a multilinear blend over the 2^inputCount corners of the grid
				// cell that holds the encoded input.
				float input[] = new float[inputCount];
				int dataIndex[] = new int[1<<inputCount];
				float nval[][] = new float[inputCount+1][];	// nval[n][i] = interpolated value i at level n; rewritten for each output
				for (int i=0; i<nval.length; i++) {
					nval[i] = new float[1<<i];			// Array size for nval[n] = 2^n
				}
				final int l = 1<<inputCount;
				// Encode each input and clamp it to the sample grid
				for (int i=0; i<inputCount; i++) {
					input[i] = Math.min(Math.max(remap(in[i], domain[2*i], domain[2*i+1], encode[2*i], encode[2*i+1]), 0), size[i]-1);
				}
				// dataIndex[h] is the offset of one corner of the surrounding cell; bit n of h picks floor or ceiling along that dimension
				for (int h=0; h<l; h++) {
					int value = 0;
					for (int n=inputCount-1; n>=0; n--) {
						// Offsets are row-major with input 0 fastest: ((c[k-1]*size[k-2] +
						// ...)*size[0]) + c[0]. Bit (inputCount-1-n) of h selects the ceiling for
						// input n, so input 0 is the highest bit of h. Example: Size [3,2] and
						// input [1.5,0.25] give offsets 1, 4, 2, 5 for h = 0..3. An integer
						// coordinate makes floor and ceiling equal, so both corners coincide.
						value += (((h & (1<<(inputCount-n-1))) == 0) ? floorToInt(input[n]) : ceilToInt(input[n]));
						if (n!=0) {
							value *= size[n-1];	// For each dimension
						}
					}
					dataIndex[h] = value * outputCount;
				}
				for (int i=0;i<outputCount;i++) {
					// First gather all the relevant samples
					for (int p=l-1; p>=0; p--) {
						int sindex = dataIndex[p]+i;
						nval[inputCount][p] = samples[sindex];
					}
					// Now perform lerp along each dimension, halving the number of values each time
					for (int k=inputCount-1; k>=0; k--) {
						int half = 1 << k;
						for (int p=half; --p>=0; ) {
							// Level k pairs entries that differ in the lowest remaining bit, which
							// selects input k. In the example, k=1 blends samples 1,4 and 2,5 by
							// 0.25, then k=0 blends those two results by 0.5.
							float s0 = nval[k+1][2*p], s1= nval[k+1][2*p+1];
							nval[k][p] = interpolate(input[k], s0, s1);
						}
					}
					// The fully blended raw value is decoded like the single-input case.
					out[i] = remap(nval[0][0], 0, maxValue, decode[2*i], decode[2*i+1]); 
				}
			}
			if (range!=null) {
				clip(out,range);
			}		
		}
		
		public int hashCode() {
			if (hashCache==0) {
				hashCache = _Arrays.hashCode(samples)^_Arrays.hashCode(size)^_Arrays.hashCode(domain)^_Arrays.hashCode(range)^_Arrays.hashCode(encode)^_Arrays.hashCode(decode) ^ inputCount ^ outputCount ^ maxValue;
			}
			return hashCache;
		}
		
		public boolean equals(Object other) {
			if (other==this) return true;
			else if (other instanceof SampledFunction) {
				SampledFunction f = (SampledFunction)other;
				if (Arrays.equals(samples, f.samples) && 
							Arrays.equals(size, f.size) && Arrays.equals(domain, f.domain) && 
							Arrays.equals(range, f.range) && Arrays.equals(encode, f.encode) && 
							Arrays.equals(decode, f.decode) && inputCount==f.inputCount && 
							outputCount==f.outputCount && maxValue==f.maxValue)
					return true;
			}
			return false;
					
		}
		
		private int hashCache;
	}

	/**
	 * Null yields null; otherwise the values are joined by spaces inside brackets, e.g. {1,2}
	 * gives "[1 2]".
	 */
	private static String formatInts(int is[]) {
		if (is==null) return null;
		String tmp = "";
		for (int i=0;i<is.length;i++) {
			tmp += " " + is[i];
		}
		return "[" + tmp.substring(1) + "]";
	}

	private static String formatFloats(float fs[]) {
		if (fs==null) return null;
		String tmp = "";
		for (int i=0;i<fs.length;i++) {
			tmp += " " + fs[i];
		}
		return "[" + tmp.substring(1) + "]";
	}

	/**
	 * Interpolate between s0 and s1 by the fractional part of f
	 * @param f Value whose fractional part is the amount to interpolate between s0 and s1
	 * @param s0 The output value when the fraction is 0
	 * @param s1 The output value when the fraction is 1
	 */
	private static float interpolate(float f, float s0, float s1) {
		// Only the fractional part of f weights the blend, since callers pass grid coordinates
		// whose integer part picked s0; e.g. f 2.25, s0 10 and s1 20 give 12.5.
		return s0 + (f - (float)floorToInt(f)) * (s1 - s0);
	}
	
	/**
	 * Linearly interpolate from a value between min and max, to a value between rmin and rmax
	 */
	private static float remap(float v,float min,float max,float rmin, float rmax) {
		// An empty source interval returns rmin instead of dividing by zero; e.g. 0.5 mapped from
		// [0,1] to [0,4] gives 2.
		return max==min ? rmin : rmin + (v-min) * ((rmax-rmin) / (max-min));
	}

	/**
	 * Always rounds "down", so -1.8 becomes -2
	 * @param f the float
	 */
	private static final int floorToInt(float f) {
		// The cast truncates toward zero, so a negative value with a fraction needs one less: for
		// -1.8 the cast gives -1 and the result is -1-1 = -2.
		int i = (int)f;
		if (f>=0 || f==i) {
			return i;
		} else {
			return -(int)(-f)-1;
		}
	}
	
	/**
	 * Always rounds "up", so 1.8 becomes 2
	 * @param f the float
	 */
	private static final int ceilToInt(float f) {
		// Mirror of floorToInt: for 1.8 the cast gives 1 and the result is -(-1)+1 = 2, while
		// negatives and whole numbers keep the truncated value.
		int i = (int)f;
		if (f<=0 || f==i) {
			return i;
		} else {
			return -(int)(-f)+1;
		}
	}

	private static PdfFunction buildPostScript(PdfStream2 dict) {
		float dom[] = dict.getArray("Domain").toFloatArray(null);
		float range[] = dict.getArray("Range").toFloatArray(null);
		InputStream in = null;
		try {
			in = dict.getInputStream();
			return new PostScriptCalculatorFunction(parsePostScript(in), dom, range);
		} catch (IOException e) {
			throw PdfObject.wrap(e);
		} finally {
			try {
				in.close();
			} catch (Exception e) {}
		}
	}

	// PostScript calculator function (type 4)
	private static class PostScriptCalculatorFunction extends PdfFunction {
		private final float program[],domain[],range[];
		private final int inputCount, outputCount;
		PostScriptCalculatorFunction(float ps[],float dom[],float range[]) {
			this.program = ps;
			this.domain = dom;
			this.range = range;
			inputCount = domain.length/2;
			outputCount = range.length/2;
		}
		
		void apply(float in[],float out[]) {
			if (in.length!=inputCount || out.length!=outputCount) {
				throw new IllegalArgumentException("PostScript function requires "+inputCount+"x"+outputCount+" not "+in.length+"x"+out.length);
			}
			clip(in, domain);
			
			PostScriptInterpreter context = new PostScriptInterpreter();
			// Inputs are pushed in order, so in[0] is deepest. A new interpreter per call means
			// calls share no stack.
			System.arraycopy(in, 0, context.stack, 0, inputCount);
			context.sp = inputCount;	// inputs are left on the stack
			// Positions 1 through length-2 skip the first and last tokens, the braces that enclose
			// the whole program.
			context.execute(program, 1, program.length-2);
			// Outputs are popped into out from the last index back, so out[0] gets the deepest
			// result; e.g. with two outputs, a stack ending a b gives out = [a,b].
			for (int i=outputCount-1; i>=0; i--) {
				out[i] = context.stack[--context.sp];
			}
			if (range!=null) {
				clip(out,range);
			}		
		}

		public int hashCode() {
			if (hashCache==0) {
				hashCache = _Arrays.hashCode(domain)^_Arrays.hashCode(range)^inputCount^outputCount;
				for (int i=0; i<program.length; i++) {
					hashCache ^= Float.floatToIntBits(program[i]);
				}
			}
			return hashCache;
		}

		public boolean equals(Object other) {
			if (other==this) return true;
			else if (other instanceof PostScriptCalculatorFunction) {
				PostScriptCalculatorFunction f = (PostScriptCalculatorFunction)other;
				if (f.program.length!=program.length) return false;
				for (int i=0;i<program.length;i++) {
					if (Float.floatToIntBits(program[i])!=Float.floatToIntBits(f.program[i])) return false;
				}
				if (Arrays.equals(domain, f.domain) &&
							Arrays.equals(range, f.range) &&
							inputCount==f.inputCount && outputCount==f.outputCount) {
					return true;
				}	
			}
			return false;
		}

		private int hashCache;
	}
		
	// PostScript operators are stored in the program as NaN floats with these bit patterns
	private static final float ABS     = Float.intBitsToFloat(0x7ffbf000+0);
	private static final float CVI     = Float.intBitsToFloat(0x7ffbf000+1);
	private static final float ADD     = Float.intBitsToFloat(0x7ffbf000+2);
	private static final float CVR     = Float.intBitsToFloat(0x7ffbf000+3);
	private static final float ATAN    = Float.intBitsToFloat(0x7ffbf000+4);
	private static final float DIV     = Float.intBitsToFloat(0x7ffbf000+5);
	private static final float CEILING = Float.intBitsToFloat(0x7ffbf000+6);
	private static final float EXP     = Float.intBitsToFloat(0x7ffbf000+7);
	private static final float COS     = Float.intBitsToFloat(0x7ffbf000+8);
	private static final float FLOOR   = Float.intBitsToFloat(0x7ffbf000+9);
	private static final float MOD     = Float.intBitsToFloat(0x7ffbf000+10);
	private static final float SIN     = Float.intBitsToFloat(0x7ffbf000+11);
	private static final float IDIV    = Float.intBitsToFloat(0x7ffbf000+12);
	private static final float MUL     = Float.intBitsToFloat(0x7ffbf000+13);
	private static final float SQRT    = Float.intBitsToFloat(0x7ffbf000+14);
	private static final float LN      = Float.intBitsToFloat(0x7ffbf000+15);
	private static final float NEG     = Float.intBitsToFloat(0x7ffbf000+16);
	private static final float SUB     = Float.intBitsToFloat(0x7ffbf000+17);
	private static final float LOG     = Float.intBitsToFloat(0x7ffbf000+18);
	private static final float ROUND   = Float.intBitsToFloat(0x7ffbf000+19);
	private static final float TRUNCATE= Float.intBitsToFloat(0x7ffbf000+20);
	private static final float AND     = Float.intBitsToFloat(0x7ffbf000+21);
	private static final float FALSE   = Float.intBitsToFloat(0x7ffbf000+22);
	private static final float LE      = Float.intBitsToFloat(0x7ffbf000+23);
	private static final float NOT     = Float.intBitsToFloat(0x7ffbf000+24);
	private static final float TRUE    = Float.intBitsToFloat(0x7ffbf000+25);
	private static final float BITSHIFT= Float.intBitsToFloat(0x7ffbf000+26);
	private static final float GE      = Float.intBitsToFloat(0x7ffbf000+27);
	private static final float LT      = Float.intBitsToFloat(0x7ffbf000+28);
	private static final float OR      = Float.intBitsToFloat(0x7ffbf000+29);
	private static final float XOR     = Float.intBitsToFloat(0x7ffbf000+30);
	private static final float EQ      = Float.intBitsToFloat(0x7ffbf000+31);
	private static final float GT      = Float.intBitsToFloat(0x7ffbf000+32);
	private static final float NE      = Float.intBitsToFloat(0x7ffbf000+33);
	private static final float IF      = Float.intBitsToFloat(0x7ffbf000+34);
	private static final float IFELSE  = Float.intBitsToFloat(0x7ffbf000+35);
	private static final float COPY    = Float.intBitsToFloat(0x7ffbf000+36);
	private static final float EXCH    = Float.intBitsToFloat(0x7ffbf000+37);
	private static final float POP     = Float.intBitsToFloat(0x7ffbf000+38);
	private static final float DUP     = Float.intBitsToFloat(0x7ffbf000+39);
	private static final float INDEX   = Float.intBitsToFloat(0x7ffbf000+40);
	private static final float ROLL    = Float.intBitsToFloat(0x7ffbf000+41);
	private static final float LBRACE  = Float.intBitsToFloat(0x7ffbf000+42);
	private static final float RBRACE  = Float.intBitsToFloat(0x7ffbf000+43);

	/**
	 * These are the raw bits of FALSE (+22 = 0x16) and TRUE (+25 = 0x19), kept as int constants
	 * because switch labels must be compile-time ints and cannot be floats.
	 */
	private static final int FALSE_BITS = 0x7ffbf016;
	private static final int TRUE_BITS = 0x7ffbf019;
	// Start and end positions of a braced procedure are pushed as NaN floats offset from this
	private static final int QUOTE_BASE = 0x7febf000;

	private static float[] parsePostScript(InputStream in) throws IOException {
		// Numbers stay as floats and operators become the NaN constants above, all in one flat
		// array that grows by half when full (20, 30, 45, ...).
		float program[] = new float[20];
		int index = 0;
		PdfParser parser;
		// PdfParser is built on a SeekableInputStream, so any other stream is wrapped first.
		if (in instanceof SeekableInputStream) {
			parser = new PdfParser((SeekableInputStream)in,1);
		} else {
			parser = new PdfParser(new SemiSeekableInputStream(in),1);
		}
		ByteBuffer token;
		while ((token=parser.nextToken())!=null) {
			if (index==program.length) {
				float newb[] = new float[index + (index>>1)];
				System.arraycopy(program, 0, newb, 0, index);
				program = newb;
			}
			if (token.equalsString("{")) {
				program[index++] = LBRACE;
			} else if (token.equalsString("}")) {
				program[index++] = RBRACE;
			} else if (token.equalsString("abs")) {
				program[index++] = ABS;
			} else if (token.equalsString("cvi")) {
				program[index++] = CVI;
			} else if (token.equalsString("add")) {
				program[index++] = ADD;
			} else if (token.equalsString("cvr")) {
				program[index++] = CVR;
			} else if (token.equalsString("atan")) {
				program[index++] = ATAN;
			} else if (token.equalsString("div")) {
				program[index++] = DIV;
			} else if (token.equalsString("ceiling")) {
				program[index++] = CEILING;
			} else if (token.equalsString("exp")) {
				program[index++] = EXP;
			} else if (token.equalsString("cos")) {
				program[index++] = COS;
			} else if (token.equalsString("floor")) {
				program[index++] = FLOOR; 
			} else if (token.equalsString("mod")) {
				program[index++] = MOD;
			} else if (token.equalsString("sin")) {
				program[index++] = SIN;
			} else if (token.equalsString("idiv")) {
				program[index++] = IDIV;
			} else if (token.equalsString("mul")) {
				program[index++] = MUL;
			} else if (token.equalsString("sqrt")) {
				program[index++] = SQRT;
			} else if (token.equalsString("ln")) {
				program[index++] = LN;
			} else if (token.equalsString("neg")) {
				program[index++] = NEG;
			} else if (token.equalsString("sub")) {
				program[index++] = SUB;
			} else if (token.equalsString("log")) {
				program[index++] = LOG;
			} else if (token.equalsString("round")) {
				program[index++] = ROUND;
			} else if (token.equalsString("truncate")) {
				program[index++] = TRUNCATE;
			} else if (token.equalsString("and")) {
				program[index++] = AND;
			} else if (token.equalsString("false")) {
				program[index++] = FALSE;
			} else if (token.equalsString("le")) {
				program[index++] = LE;
			} else if (token.equalsString("not")) {
				program[index++] = NOT;
			} else if (token.equalsString("true")) {
				program[index++] = TRUE;
			} else if (token.equalsString("bitshift")) {
				program[index++] = BITSHIFT;
			} else if (token.equalsString("ge")) {
				program[index++] = GE;
			} else if (token.equalsString("lt")) {
				program[index++] = LT;
			} else if (token.equalsString("or")) {
				program[index++] = OR;
			} else if (token.equalsString("xor")) {
				program[index++] = XOR;
			} else if (token.equalsString("eq")) {
				program[index++] = EQ;
			} else if (token.equalsString("gt")) {
				program[index++] = GT;
			} else if (token.equalsString("ne")) {
				program[index++] = NE;
			} else if (token.equalsString("if")) {
				program[index++] = IF;
			} else if (token.equalsString("ifelse")) {
				program[index++] = IFELSE;
			} else if (token.equalsString("copy")) {
				program[index++] = COPY;
			} else if (token.equalsString("exch")) {
				program[index++] = EXCH;
			} else if (token.equalsString("pop")) {
				program[index++] = POP;
			} else if (token.equalsString("dup")) {
				program[index++] = DUP;
			} else if (token.equalsString("index")) {
				program[index++] = INDEX;
			} else if (token.equalsString("roll")) {
				program[index++] = ROLL;
			} else {
				try {
					// Any token that is not an operator name must parse as a number; otherwise it
					// is reported as an invalid operator through an IOException.
					program[index++] = token.parseFloat();
				} catch (NumberFormatException e) {
					throw new IOException("Invalid PostScript operator \"" + token + "\"");
				}
			}
		}
		// The array is trimmed so its length equals the token count, which apply uses to find the
		// closing brace.
		float newb[] = new float[index];
		System.arraycopy(program, 0, newb, 0, newb.length);
		return newb;
	}
	
	private static class PostScriptInterpreter {
		/**
		 * The stack has a fixed 100 entries; pushing past that, or popping below zero, throws
		 * ArrayIndexOutOfBoundsException.
		 */
		float stack[] = new float[100];
		int sp;							// stack top, really the first empty spot
		/**
		 * copyCount, rollCount, rollShift, swapTemp and rollBuffer are scratch for single
		 * operators. rollBuffer matches the stack size, so any roll fits.
		 */
		int copyCount;
		int rollCount;
		int rollShift;
		float swapTemp;
		float rollBuffer[] = new float[stack.length];
		/**
		 * Runs tokens p through pn inclusive on the interpreter's stack. if and ifelse recurse
		 * into this method with a procedure's bounds, so nested procedures work on the same stack.
		 */
		private void execute(float ps[], int p, int pn) {
			int braces = 0;		// nesting depth while skipping over a braced procedure
			for (;p<=pn;p++) {
				// Raw bits are needed because Float.floatToIntBits folds every NaN into one
				// canonical value, which would make all operators look alike. Any value that
				// matches no case is a number and is pushed by default.
				switch (Float.floatToRawIntBits(ps[p])) {
					case 0x7ffbf000: stack[sp-1]=Math.abs(stack[sp-1]); break;		// abs
					case 0x7ffbf001: stack[sp-1]=(int)stack[sp-1]; break;		// cvi
					// In a compound assignment Java evaluates the target index sp-2 before the
					// right side's --sp, so the result lands in the slot that becomes the new top;
					// e.g. 3 4 add with sp 2 writes 7 to stack[0] and leaves sp 1.
					case 0x7ffbf002: stack[sp-2]+=stack[--sp]; break;		// add
					case 0x7ffbf003: break;										// cvr: nothing to do
					// The result is in degrees in [0,360): atan2(num,den) is converted and
					// negatives get 360 added, e.g. -1 0 atan gives -90 and then 270. The check
					// reads sp-1 after the pop, the same slot just written.
					case 0x7ffbf004: stack[sp-2]=(float)(Math.atan2(stack[sp-2],stack[--sp])*180/Math.PI); if (stack[sp-1]<0) stack[sp-1]+=360; break;		// atan
					case 0x7ffbf005: stack[sp-2]/=stack[--sp]; break;		// div
					case 0x7ffbf006: stack[sp-1]=(float)Math.ceil(stack[sp-1]); break;		// ceiling
					case 0x7ffbf007: stack[sp-2]=(float)Math.pow(stack[sp-2],stack[--sp]); break;		// exp
					case 0x7ffbf008: stack[sp-1]=(float)Math.cos(Math.toRadians(stack[sp-1])); break;		// cos
					case 0x7ffbf009: stack[sp-1]=(float)Math.floor(stack[sp-1]); break;		// floor
					// Both operands are truncated to int, as in idiv below. Java % keeps the
					// dividend's sign (-7 3 mod gives -1), and a zero int divisor throws
					// ArithmeticException.
					case 0x7ffbf00a: stack[sp-2]=(int)stack[sp-2] % (int)stack[--sp]; break;		// mod
					case 0x7ffbf00b: stack[sp-1]=(float)Math.sin(Math.toRadians(stack[sp-1])); break;		// sin
					case 0x7ffbf00c: stack[sp-2]=(int)stack[sp-2] / (int)stack[--sp]; break;		// idiv
					case 0x7ffbf00d: stack[sp-2]*=stack[--sp]; break;		// mul
					case 0x7ffbf00e: stack[sp-1]=(float)Math.sqrt(stack[sp-1]); break;		// sqrt
					case 0x7ffbf00f: stack[sp-1]=(float)Math.log(stack[sp-1]); break;		// ln
					case 0x7ffbf010: stack[sp-1]=-stack[sp-1]; break;		// neg
					case 0x7ffbf011: stack[sp-2]-=stack[--sp]; break;		// sub
					case 0x7ffbf012: stack[sp-1]=(float)_Math.log10(stack[sp-1]); break;		// log
					// Math.round on a float rounds halves up, so -2.5 becomes -2.
					case 0x7ffbf013: stack[sp-1]=Math.round(stack[sp-1]); break;		// round
					case 0x7ffbf014: stack[sp-1]=(float)(stack[sp-1]<0?Math.ceil(stack[sp-1]):Math.floor(stack[sp-1])); break;		// truncate
					// The non-short-circuit & and | (also in or) make the right operand's --sp
					// always run; with && a false left side would skip the pop. Only exact TRUE
					// bits count as true.
					case 0x7ffbf015: stack[sp-2] = (Float.floatToRawIntBits(stack[sp-2])==TRUE_BITS & Float.floatToRawIntBits(stack[--sp])==TRUE_BITS ? TRUE : FALSE); break;		// and
					case FALSE_BITS: stack[sp++] = FALSE; break;		// false
					case 0x7ffbf017: stack[sp-2] = (stack[sp-2]<=stack[--sp] ? TRUE : FALSE); break;		// le
					// Anything other than the exact FALSE bits becomes FALSE, so not applied to a
					// number yields FALSE.
					case 0x7ffbf018: stack[sp-1] = (Float.floatToRawIntBits(stack[sp-1])==FALSE_BITS ? TRUE : FALSE); break;		// not
					case TRUE_BITS: stack[sp++] = TRUE; break;		// true
					// The sign test reads the top before --sp pops it. A negative count shifts
					// right by its magnitude, e.g. 8 -2 bitshift gives 2.
					case 0x7ffbf01a: stack[sp-2] = (stack[sp-1]<0 ? (int)stack[sp-2] >> (int)-stack[--sp] : (int)stack[sp-2] << (int)stack[--sp]); break;		// bitshift
					case 0x7ffbf01b: stack[sp-2] = (stack[sp-2]>=stack[--sp] ? TRUE : FALSE); break;		// ge
					case 0x7ffbf01c: stack[sp-2] = (stack[sp-2]<stack[--sp] ? TRUE : FALSE); break;		// lt
					case 0x7ffbf01d: stack[sp-2] = (Float.floatToRawIntBits(stack[sp-2])==TRUE_BITS | Float.floatToRawIntBits(stack[--sp])==TRUE_BITS ? TRUE : FALSE); break;		// or
					// The result is TRUE when the two bit patterns differ, so true false gives
					// TRUE and true true gives FALSE.
					case 0x7ffbf01e: stack[sp-2] = (Float.floatToRawIntBits(stack[sp-2])!=Float.floatToRawIntBits(stack[--sp]) ? TRUE : FALSE); break;		// xor
					case 0x7ffbf01f: stack[sp-2] = (stack[sp-2]==stack[--sp] ? TRUE : FALSE); break;		// eq
					case 0x7ffbf020: stack[sp-2] = (stack[sp-2]>stack[--sp] ? TRUE : FALSE); break;		// gt
					case 0x7ffbf021: stack[sp-2] = (stack[sp-2]!=stack[--sp] ? TRUE : FALSE); break;		// ne
					case 0x7ffbf022:		// if
						// if expects a boolean followed by a procedure's start and end markers.
						// Popping three leaves them at sp, sp+1 and sp+2, and subtracting
						// QUOTE_BASE recovers the token positions.
						sp-=3;
						if (Float.floatToRawIntBits(stack[sp])==TRUE_BITS) {
							execute(ps, Float.floatToRawIntBits(stack[sp+1])-QUOTE_BASE, Float.floatToRawIntBits(stack[sp+2])-QUOTE_BASE);
						}
						break;
					case 0x7ffbf023:		// ifelse
						sp-=5;
						// ifelse expects a boolean followed by two marker pairs; TRUE runs the
						// first pair at sp+1, and anything else runs the second at sp+3.
						int quote = Float.floatToRawIntBits(stack[sp])==TRUE_BITS ? sp+1 : sp+3;
						execute(ps, Float.floatToRawIntBits(stack[quote])-QUOTE_BASE, Float.floatToRawIntBits(stack[quote+1])-QUOTE_BASE);
						break;
					case 0x7ffbf024:		// copy
						copyCount = (int)stack[--sp];
						for (int i=copyCount;i>0;i--) {
							// The target index is taken before sp++ and the source index after it,
							// so each step copies the element copyCount below the new top; e.g. a
							// b c 2 copy gives a b c b c.
							stack[sp++] = stack[sp-1-copyCount];
						}
						break;
					case 0x7ffbf025:		// exch
						swapTemp = stack[sp-1];
						stack[sp-1] = stack[sp-2];
						stack[sp-2] = swapTemp;
						break;
					case 0x7ffbf026: sp--; break;		// pop
					// The target is the old sp and the source, read after sp++, is the old top, so
					// the top is duplicated.
					case 0x7ffbf027: stack[sp++] = stack[sp-2]; break;		// dup
					// n index replaces n with the element n below it, e.g. a b c 1 index gives a b
					// c b; 0 index duplicates the top.
					case 0x7ffbf028: stack[sp-1] = stack[sp-2-(int)stack[sp-1]]; break;		// index
					case 0x7ffbf029:		// roll
						rollShift = (int)stack[--sp];			// direction offset from top
						rollCount = (int)stack[--sp];			// size of roll
						System.arraycopy(stack, sp-rollCount, rollBuffer, 0, rollCount);
						for (int i=0; i<rollCount; i++) {
							// Element i takes rollBuffer[(i-j) mod n], and adding n before the
							// second % keeps negative shifts in range; e.g. a b c 3 1 roll gives c
							// a b.
							stack[sp-rollCount+i] = rollBuffer[(((i-rollShift)%rollCount)+rollCount)%rollCount];
						}
						break;
					case 0x7ffbf02a:		// { : push the procedure's start and end positions instead of running it
						braces = 0;
						// The start marker is the first token inside the brace. The loop counts
						// nesting from the brace itself until it returns to 0 at the matching },
						// leaving p one past it. p-2 is then the last inside token, and --p lets
						// the for loop resume after }. Example: { at 3, tokens 4 and 5, } at 6
						// give markers 4 and 5, and the next token is 7. An empty {} gives an end
						// before its start, so it runs nothing.
						stack[sp++] = Float.intBitsToFloat(QUOTE_BASE + (p+1));
						while (true) {
							int i = Float.floatToRawIntBits(ps[p++]);
							if (i==0x7ffbf02a) ++braces;
							else if (i==0x7ffbf02b) --braces;
							if (p>pn || braces==0) {
								// Reaching pn with braces still open throws IllegalStateException
								// instead of reading past the program.
								if (braces!=0) throw new IllegalStateException("Unexpected EOF");
								break;
							}
						}
						stack[sp++] = Float.intBitsToFloat(QUOTE_BASE + (p-2));
						--p;
						break;
					default: stack[sp++] = ps[p];
				}				
			}
			if (braces!=0) {
				throw new IllegalStateException("EOF in PS");
			}
		}
	}
}
