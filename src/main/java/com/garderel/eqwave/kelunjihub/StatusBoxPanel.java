/*
 * Paints a strip of rounded boxes, one per character of a status string, and lets the user hover
 * over and click them. setStatus replaces the string. It keeps the per-box clicked flags only when
 * the box count and the calendar are unchanged, and otherwise clears them. paintComponent splits
 * the width into equal boxes, colours each one with getFillColor, darkens clicked boxes and
 * outlines the hovered one. It also labels boxes holding a digit from 1 to 9. The mouse handlers
 * map x to a box with getBox, update _highlightBox or _clickedState, and report each press to the
 * StateObserver.
 */
package com.garderel.eqwave.kelunjihub;

import com.garderel.util.SeisCalendar;
import com.garderel.util.StateObserver;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;

//------------------------------------------------------------------------------
public class StatusBoxPanel extends javax.swing.JPanel 
{
	/**
	 * getFillColor picks from this table: index 0 for '0', 2 for 'x' and 1 for any other
	 * character.
	 */
	private static final Color[] FILL_COLORS = new Color[] {
		Color.LIGHT_GRAY, new Color(55,179,74), new Color(244,127,32)
	};
	
	/**
	 * Five boxes are shown by default until setStatus supplies a real string.
	 */
	private String _status = "01210";
	private int _nboxes = 5;
	/**
	 * One flag per box. A press flips the flag and a set flag is painted darker. The array must
	 * stay as long as _nboxes.
	 */
	private boolean[] _clickedState = new boolean[_nboxes];
	private SeisCalendar _cal = null;
	private SeisCalendar _tmpCal = new SeisCalendar();
	/**
	 * -1 means no box is hovered.
	 */
	private int _highlightBox = -1;
	private StateObserver _stateObserver = null;
	private int _numGeckoChans = -1;
	
	//---------------------------------------------------------------------------
    public StatusBoxPanel()
    {
        initComponents();
        for (int i=0; i<_nboxes; i++) _clickedState[i] = false;
        repaint();
    }

	//---------------------------------------------------------------------------
    public void setStatus(String s, int numGeckoChans, SeisCalendar cal) 
    { 
    	_status = s;
    	_numGeckoChans = numGeckoChans;
    	// One box per character: "0000001111" gives 10 boxes.
    	int nboxes = _status.length(); 
    	// If the length or the time changed, the old flags would point at the wrong minutes, so
    	// they are cleared. Equal length and an equal calendar keep them.
    	if (nboxes != _nboxes || _cal == null || !_cal.equals(cal))
    	{
    		_cal = cal;
	    	_nboxes = nboxes;
	    	_clickedState = new boolean[_nboxes];
	        for (int i=0; i<_nboxes; i++) _clickedState[i] = false;
    	}
    	repaint();
    }
    
	//---------------------------------------------------------------------------
    public void setStateObserver(StateObserver so)
    {
    	_stateObserver = so;
    }

	//---------------------------------------------------------------------------
    @Override
    public void paintComponent(Graphics g) 
    {
    	super.paintComponent(g);

        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
                
        if (_nboxes > 0 )
        {
        	String str;
            
            // Width of whole panel:
            int w = this.getWidth();
            int h = this.getHeight();
            // Boxes start at y=2 and leave 4 pixels below: a 24-pixel panel gives 18-pixel boxes.
            int littleheight = h - 6;
            g2.setColor(Color.white);
            FontMetrics fm = g2.getFontMetrics();
            // The width of "0/0" is used as a rough text width to centre the labels.
            Rectangle2D rect = fm.getStringBounds("0/0", g);
            int fontw = (int)rect.getWidth();
                    
            // Fill in background with white
            g2.fillRect(0, 0, w, h);
            
            // Draw boxes
            if (_cal != null) _tmpCal.set(_cal);
            // The box edges come from integer proportions, so all boxes fit exactly across w. For
            // w=160, n=10 and i=2: w0=33, w1=48 and littlewidth=14, which leaves a 1-pixel gap on
            // each side.
            for (int i=0; i<_nboxes; i++)
            {
                // Horizontal extent of this little box
                int w0 = w*i / _nboxes + 1;
            	int w1 = w*(i+1) / _nboxes;
            	int littlewidth =  w1 - w0 - 1;
            	
            	// Offset position to start drawing text (approx)
                int txtOffset = (littlewidth - fontw) / 2;
            	
                char c = _status.charAt(i);
            	Color fillCol = getFillColor(c);
                if (_clickedState[i])
                	g2.setColor(fillCol.darker());
                else
                	g2.setColor(fillCol);
                g2.fillRoundRect(w0, 2, littlewidth, littleheight, 4, 4);
                // The outline is one pixel higher and taller than the fill, so it surrounds the
                // box.
                if (_highlightBox == i)
                {
                    g2.setColor(Color.RED.brighter());
                    g2.drawRoundRect(w0, 1, littlewidth, littleheight+1, 6, 6);
                }
                // Only the digits 1 to 9 get a label. '0', 'x' and other characters show colour
                // only.
                if (c >= '1' && c <= '9')
                {
                	g2.setColor(Color.black);
                	int textx = w0 + txtOffset;
                	// With 10 channels known, '3' is drawn as "3/10". Otherwise it is drawn as " 3
                	// ", padded to a similar width.
                	if (_numGeckoChans >= 0)
                	{
                		str = c+"/"+_numGeckoChans;
                	}
                	else
                	{
                		str = " "+c+" ";
                	}
                	// The baseline is 7 pixels above the bottom, 17 in a 24-pixel panel.
                	g2.drawString(str, textx, h-7);
                }
            }
        }
    }

	//---------------------------------------------------------------------------
    public Color getFillColor(char c) 
    { 
    	Color col; 
    	switch (c)
    	{
    	case 'x': col = FILL_COLORS[2]; break;
    	case '0': col = FILL_COLORS[0]; break;
    	default:  col = FILL_COLORS[1]; break;
    	}
    	return col;
    }

	//---------------------------------------------------------------------------
    private void initComponents() 
    {
        setBackground(new java.awt.Color(255, 255, 255));
        setBorder(null);
        setPreferredSize(new java.awt.Dimension(160, 24));
        // Movement drives the hover outline, a press toggles a box, and leaving the panel clears
        // the hover.
        addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
            public void mouseMoved(java.awt.event.MouseEvent evt) {
                formMouseMoved(evt);
            }
        });
        addMouseListener(new java.awt.event.MouseAdapter() {
            public void mousePressed(java.awt.event.MouseEvent evt) {
                formMousePressed(evt);
            }
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                formMouseReleased(evt);
            }
            public void mouseExited(java.awt.event.MouseEvent evt) {
                formMouseExited(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 226, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 24, Short.MAX_VALUE)
        );
    }
    
	//---------------------------------------------------------------------------
    private void formMouseMoved(java.awt.event.MouseEvent evt) {                                        
        mouseover(evt.getX());
    }                         

	//---------------------------------------------------------------------------
    private void formMousePressed(java.awt.event.MouseEvent evt) {                                  
        // The index sent to the observer is the same box index that is toggled, so observers read
        // it as a position within the strip.
        int i = getBox(evt.getX());
        _clickedState[i] = !_clickedState[i];
        if (_stateObserver != null) _stateObserver.setState(i);
        repaint();
    }                                 

	//---------------------------------------------------------------------------
    private void formMouseReleased(java.awt.event.MouseEvent evt) {                                   
        // A release changes no state and only repaints.
        repaint();
    }                                

	//---------------------------------------------------------------------------
    private void formMouseExited(java.awt.event.MouseEvent evt) {                                 
    	_highlightBox = -1;
    	repaint();
    }                                
    
	//---------------------------------------------------------------------------
    private int getBox(int x)
    {
        // Scales x to a box: x=50 in a 160-pixel panel with 10 boxes gives box 3.
        return (x * _nboxes) / this.getWidth();
    }
    
	//---------------------------------------------------------------------------
    private void mouseover(int x)
    {
        int newBox = getBox(x);
        // Repainting only when the hovered box changes avoids a repaint on every pixel of mouse
        // movement.
        if (newBox != _highlightBox)
        {
        	_highlightBox = newBox;
        	repaint();
        }
    }
    
	//---------------------------------------------------------------------------
    int getNumBoxes() { return _nboxes; }

}
