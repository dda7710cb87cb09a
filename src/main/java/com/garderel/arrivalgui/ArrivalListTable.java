package com.garderel.arrivalgui;

import java.awt.Component;

import javax.swing.JTable;

/**
 * Convenient JTable override that allows a "friend" component
 * that should also be repainted whenever the arrival list shows changes.
 */
public class ArrivalListTable extends JTable {
    private java.awt.Component friend;
    
    public ArrivalListTable(ArrivalListTableModel model, java.awt.Component friend) {
        super(model);
        this.friend = friend;
    }
    
    public void setFriend(java.awt.Component friend) {
        this.friend = friend;
    }
    
    /**
     * Every repaint of the table also repaints the friend, which keeps it in step with the arrival
     * list.
     */
    @Override
    public void repaint() {
        super.repaint();
        if (friend != null) {
            friend.repaint();
        }
    }
}
