/*
 * Runs a PrinterJob's print on its own thread so the caller is not blocked, printing any exception
 * to stdout.
 */
package com.garderel.util;

import java.awt.print.PrinterJob;

public class PrintThread extends Thread{
    PrinterJob fJob = null;

    public PrintThread(PrinterJob job){
        fJob = job;
    }

    @Override
    public void run(){
        try {
            fJob.print();
        } catch (Exception e) {
                e.printStackTrace(System.out);
        }
    }
}
