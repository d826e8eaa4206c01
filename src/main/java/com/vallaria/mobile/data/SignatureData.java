package com.vallaria.mobile.data;

import android.graphics.RectF;

import com.vallaria.mobile.EcUtil;
import com.vallaria.mobile.ui.ISignaturePad;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects signature strokes and converts them to and from a hex encoding no wider than
 * MAX_ENCODED_SIG_WIDTH.
 */
public class SignatureData {

	private boolean bPenDown = false;
	private boolean bCollectPoints = false;
	
	/**
	 * Holds the stroke being drawn. Index 0 holds the pad width and height, and the real points
	 * follow.
	 */
	private List<PointF> points = new ArrayList<PointF>();
	
	/**
	 *  lines collected during signature capture.
	 *  list of lines;  each line is a list of {x,y} points - including the screen width and height (first entry)
	 */
	private List<List<PointF>> lines = new ArrayList<List<PointF>>();
	
	public class PointF {
		
		public float X;
		public float Y;
		
		public PointF(float x, float y) {
			this.X = x;
			this.Y = y;
		}
	}
	
	public static final int MAX_ENCODED_SIG_WIDTH = 240;
	
	// properties
	public boolean hasData() {return (this.points.size() > 0 || this.lines.size() > 0);}
	public boolean isPenDown() {return this.bPenDown;}	
	
	public List<List<PointF>> getLines() {return this.lines;}
	
	// methods
	public void clear() {
		this.bCollectPoints = false;
		this.lines.clear();
		this.points.clear();
	}
	
	public boolean penDown(int x, int y, RectF dims) {
		return this.penDown(new PointF(x,y), dims);
	}
	
	public boolean penDown(float x, float y, RectF dims) {
		return this.penDown(new PointF(x,y), dims);
	}
	
	public boolean penDown(PointF p, RectF dims) {
		boolean bProcessed = false;
		// A stroke starts only when none is in progress and the point lies strictly inside the
		// pad, so touches on the edge are ignored.
		if(this.bCollectPoints == false && (0 < p.X && p.X < dims.width()) && (0 < p.Y && p.Y < dims.height())) {
			this.bCollectPoints = true;
			this.bPenDown = true;
			this.points.clear();
			this.points.add(new PointF(dims.width(), dims.height()));
			this.points.add(p);
			bProcessed = true;
		}
		return bProcessed;
	}
	
	public boolean penMoved(int x, int y, RectF dims, ISignaturePad sigPad) {
		return this.penMoved(new PointF(x,y), dims, sigPad);
	}
	
	public boolean penMoved(float x, float y, RectF dims, ISignaturePad sigPad) {
		return this.penMoved(new PointF(x,y), dims, sigPad);
	}
	
	public boolean penMoved(PointF p, RectF dims, ISignaturePad sigPad) {
		boolean bProcessed = false;
		// Points outside the pad are dropped without ending the stroke.
		if(this.bCollectPoints && (0 < p.X && p.X < dims.width()) && (0 < p.Y && p.Y < dims.height())) {			
			this.points.add(p);
			
			// draw line
			int count = this.points.size();
			
			// A count above 2 means there are at least two real points after the size entry, so a
			// previous point exists to draw from.
			if(sigPad != null && count > 2) {
				PointF pP = null;
				try {
					pP = this.points.get(count - 2);
					sigPad.drawLine((float)pP.X, (float)pP.Y, (float)p.X, (float)p.Y);
				}
				catch(Exception e) {/* ignore */}
			}
			bProcessed = true;
		}
		return bProcessed;
	}
	
	public boolean penUp() {
		boolean bProcessed = false;
		// The pen is reported up even when no stroke was in progress.
		this.bPenDown = false;
		if(this.bCollectPoints) {
			this.bCollectPoints = false;
			this.lines.add(this.points);
			// A new list is used rather than clear(), because the finished stroke is kept by
			// reference in lines.
			this.points = new ArrayList<PointF>();
			bProcessed = true;
		}
		return bProcessed;
	}
	
	public void drawSignature(ISignaturePad sigPad) {
		
		if(null != sigPad) {
			for(int j = 0; j < this.lines.size(); j++) {
			    List<PointF> line = this.lines.get(j);

			    // A stroke holding only the size entry and one point is not drawn.
			    if(line.size() > 2) {
			    	
			    	// get the screen width and calculate the scale for the passed signature,
			        // so we can paint the signature across all platforms
			        PointF pDims = line.get(0);
			    	// Width alone sets the scale, and it is applied to y too, which keeps the
			    	// aspect ratio. For example, a stroke captured 480 wide and drawn 240 wide
			    	// gets 0.5, so (100,60) becomes (50,30).
			    	float xScale = (float)sigPad.getWidth() / (float)pDims.X;
			    	
			    	PointF pPrevious = null;
			        // Starting at 2 makes the previous point the first real point, never the size
			        // entry.
			        for(int i = 2; i < line.size(); i++) {
			            PointF pCurrent = line.get(i);
			            pPrevious = line.get(i-1);
			            
			            float x1 = (float)Math.round((float)pPrevious.X * xScale);
			            float y1 = (float)Math.round((float)pPrevious.Y * xScale);
			            
			            float x2 = (float)Math.round((float)pCurrent.X * xScale);
			            float y2 = (float)Math.round((float)pCurrent.Y * xScale);
			            
			            // only draw if at least one of the values change
			            if(x1 != x2 || y1 != y2) {sigPad.drawLine(x1, y1, x2, y2);}
			        }
			    }
			}
		}
	}
	
	/**
	 * Encodes the collected lines as hex text; each point is 4 hex digits (x, then y).
	 * The first point of a line has 128 added to its y value.
	 */
	public String getEncodedSignatureData() {
		
		StringBuffer sb = null;
		
		int count = 0;
		for(int i = 0; i < this.lines.size(); i++) {
			// This is only a capacity estimate; the buffer grows if needed.
			count += (this.lines.get(i).size() - 1) * 4;
		}
		sb = new StringBuffer(count);
		
		for(int j = 0; j < this.lines.size(); j++) {
			
			List<PointF> line = this.lines.get(j);

			// Single-point strokes are left out of the encoding, as in drawSignature.
			if(line.size() > 2) {
				// get the screen width and calculate the scale for the passed signature,
		        // so we can paint the signature across all platforms.
		        // The width is saved as the first coordinate pair entry in the "points" list.
		        PointF pDims = line.get(0);

		        // the 'ScreenWidth' value is placed at the top of the "points" set of values collected;
		        // strip off this value prior to building the encoded string
				float xScale = (float)MAX_ENCODED_SIG_WIDTH / (float)pDims.X;
				
				// process the "lines"/"strokes"/coordinate pair sets
				// start at index 1, rather than 0
				PointF pCurrent = null;
				for(int i = 1; i < line.size(); i++) {
					
					pCurrent = line.get(i);

					// get the relevant x,y values, scaled to our constant maximum
					float x = pCurrent.X;
					float y = pCurrent.Y;
					
					// only scale down when the signature is wider than MAX_ENCODED_SIG_WIDTH
					if(xScale < 1) {
						// Narrower signatures are never scaled up. For example, at width 480 the
						// scale is 0.5, so a first point (300,100) becomes (150,50), is marked to
						// y 178, and is encoded as 96B2.
						x = Math.round(x * xScale);
						y = Math.round(y * xScale);
					}
					
					// mark the first point of a line by adding 128 to its y value
					if(i == 1) {
						// A first point needs a scaled y below 127. Otherwise the marked value
						// reaches 255 or more and the point is discarded.
						y += 128;
					}
						
					// Values are kept within 0..254 so each fits two hex digits. The decoder
					// rejects 255 as well.
					if((0 <= x && x < 255) && (0 <= y && y < 255)) {
						sb.append(EcUtil.padHex((int) x));
						sb.append(EcUtil.padHex((int) y));
					}
					else {
                    	EcUtil.println("SignatureData.getEncodedSignatureData(): discarding point (" + pCurrent.X + "," + pCurrent.Y + ") scaled to ("+x+","+y+")");
                    }
				} // for points
			} // if raw line data
		} // for lines
		String s = sb.toString();
		// Fewer than two encoded points yields an empty string.
		if(s.length() < 8) {
			s = "";
		}
		return s.toUpperCase();
	}

	/**
	 * Translates an encoded string of our signature (text) coordinates into x,y coordinate line list
	 * The format of the string is nnnn[nnnn, ...]; ie. each x,y point is represented by 4 hex digits,
	 * and a y value of 128 or more starts a new line
	 * @param sData
	 */
	public void loadEncodedSignatureData(String sData) {
		try {
			
			// Data is cleared first, so bad input leaves either nothing or only the strokes
			// decoded so far.
			this.clear();
			
			if(!EcUtil.isNullEmpty(sData)) {
				
				int x = 0, y = 0, c = sData.length();
				boolean bValid = false;
				List<PointF> line = null;
				
				// The loop steps 4 characters per point, and 1 to 3 trailing characters are
				// ignored.
				for(int i = 0; i+3 < c; i+=4) {
					try {
						x = Integer.parseInt(sData.substring(i, i+2), 16);
						y = Integer.parseInt(sData.substring(i+2, i+4), 16);
						bValid = ((0 <= x && x < 255) && (0 <= y && y < 255));
						if (bValid) {
							if(y >= 128) {
								// parse off bit for start of new line
								if(line != null && line.size() > 0) {
									this.lines.add(line);
								}
								line = new ArrayList<PointF>();
								// Each decoded stroke gets a size entry of width 240, so
								// drawSignature scales from the encoded width. The height is 0
								// because only the width is read.
								line.add(new PointF(MAX_ENCODED_SIG_WIDTH, 0));
								line.add(new PointF(x, y - 128));
							}
							else if(line != null) {
								// Points that come before the first start marker have no line and
								// are dropped.
								line.add(new PointF(x, y));
							}
						}
					}
					catch(Exception ex) {
						// A malformed point is skipped and decoding continues.
						ex.printStackTrace();
					}
				}
				// the last line is kept only when the last point read was valid
				if(bValid && line != null && line.size() > 0) {
					this.lines.add(line);
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
