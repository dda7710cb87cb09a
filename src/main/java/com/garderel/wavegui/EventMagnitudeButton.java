/*
 * Draws one magnitude value as a small 30 by 15 rounded, coloured label, and a left click switches
 * that value in or out of use. Its colours compare the value with the event magnitude given at
 * construction. Each toggle asks the owning EventChannelPanel to update the average magnitude, and
 * that panel's cursor is switched as the mouse enters and leaves the button.
 */
package com.garderel.wavegui;

import com.garderel.seismology.Magnitude;
import com.garderel.seismology.hypocenter.Location;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;

public class EventMagnitudeButton extends JButton implements MouseListener
{
    private Magnitude mag;
    private Color background = Color.GREEN;
    private Color foreground = Color.white; // - just forcing not grey! 
    private float opacity = 0.5f;
    EventChannelPanel listener;
    private int width  = 30;
    private int height = 15;
    Dimension size     = new Dimension(width, height);
    private static final Font FONT = new Font( "SansSerif", Font.BOLD, 12);
    private static final Color ORANGE = new Color(235, 146, 52); 
    public EventMagnitudeButton(EventChannelPanel listener, Magnitude mag, float eventMag)
    {
        super("X");
        
        // The value is shown to one decimal, and without a magnitude the label keeps the text X.
        if( mag != null )
            setText( String.format("%.1f", mag.getValue() ) );

        this.mag   = mag;
        
        setColour ( eventMag );
        setSize(size);
        setPreferredSize(size);
        setFocusable(false);
        setBorder(null);
        setRolloverEnabled(false);
        setOpaque(true);
        setBorderPainted(false);
        setForeground(foreground);
        setContentAreaFilled(false);
        addMouseListener(this);
        this.listener = listener;
    }
    
    public void toggleStatus()
    {
         // The panel is notified even when there is no magnitude to flip.
         if( mag != null ) mag.setUse( !mag.use() );        
         listener.updateAvgMagnitude();
    }

    /**
     * Paints everything itself, without the standard button painting: a half-transparent rounded
     * fill first, then the text at full opacity.
     */
    public void paint(Graphics g)
    {
        Graphics2D g2 = (Graphics2D) g;
        
        g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, opacity ) );
        g.setColor(getBackground());
        g.fillRoundRect( 0, 0, width, height, 5, 5 );
        g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 1.0f ) );
        g.setFont( FONT ); // set font
        Font f = this.getFont();        
        if ( f != null )
        {
            String label = getText();
            FontMetrics fm = this.getFontMetrics(FONT);
            g.setColor(getForeground());
            // Centres the text. With width 30 and text 18 pixels wide, x = 15 - 9 + 1 = 7; with a
            // font height of 15, y = 7 + 7 - 4 = 10.
            g.drawString( label, 
                width/2 - fm.stringWidth( label )/2 + 1,
                    height/2 + fm.getHeight()/2 - 4            
            );
        }
        // Turns antialiasing off again instead of leaving it on for later drawing with the same
        // Graphics.
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);    
    }
    
    void setColour( float eventMag )
    {
        // if mag = null mag.use doesn't get called
        if( mag == null ) return;
        // A difference above 0.30 gives orange, otherwise darker green. For example, 4.5 against
        // 4.1 differs by 0.4 and is orange, while 4.3 differs by 0.2 and is green. A used
        // magnitude shows this colour as its fill with white text; an unused one shows it as text
        // on black.
        if( !mag.use() )
        {
            background = Color.BLACK;
            foreground = Math.abs( mag.getValue() - eventMag ) > 0.30 ? ORANGE : Color.GREEN.darker();
        }
        else
        {
            background = Math.abs( mag.getValue() - eventMag ) > 0.30 ? ORANGE : Color.GREEN.darker();
            foreground = Color.WHITE;
        }
        setBackground( background );
        setForeground( foreground );
    }

    public void mouseClicked( MouseEvent me ){}

    public void mousePressed( MouseEvent me ){}

    public void mouseReleased(MouseEvent me )
    {
        // Only button 1, the value of MouseEvent.BUTTON1, toggles the status.
        if ( me.getButton()==1 )
        { 
            toggleStatus();
        }
    }
    /**
     * The default cursor is shown over the button, and the zoom cursor comes back when the mouse
     * leaves.
     */
    public void mouseEntered(MouseEvent me )
    {
        listener.setCursor( EventChannelPanel.DEFAULTCURSOR );
    }
    // MOUSE EXITED
    public void mouseExited(MouseEvent me ) 
    {
        listener.setCursor( EventChannelPanel.ZOOMCURSOR );
    } 

    /**
     * Returns -1 when the magnitude, the location or the magnitude's seismograph is missing;
     * otherwise returns the location's getEpiDistance to that seismograph.
     */
    double getDistance( Location loc) 
    {
        if ( mag != null && loc != null && mag.getSeismograph() != null )
            return( loc.getEpiDistance( mag.getSeismograph() ));
        return -1;        
    }
}
