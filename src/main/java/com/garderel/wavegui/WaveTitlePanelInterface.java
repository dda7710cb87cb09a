/*
 * Declares what an implementing wave title panel must supply: its filter and arrival-list panels,
 * cursor setting from an offset or from two edges, sync position, rotation text and ML magnitude
 * updates.
 */
package com.garderel.wavegui;

import com.garderel.arrivalgui.ArrivalListTablePanel;
import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;

public interface WaveTitlePanelInterface {
    
    public MultiFilterPanel getFilterPanel();

    public void setCursor(SeisCalendar leftEdge, float x, float deltaXSec, Channel fChannel);
    public void setCursor(SeisCalendar leftEdge, SeisCalendar rightEdge, Channel fChannel);

    public void setRotationText(String s);
    
    public void updateAvgMagnitudeML();

    public void setAvgMagnitudeML();
    
    public void setSync(double x);

    public ArrivalListTablePanel getArrivalListPanel();

    
}
