package com.garderel.vectorsumgui;

import com.garderel.util.SeisFormat;
import com.garderel.wave.Channel;
import com.garderel.wave.ChannelSet;

import java.awt.Dimension;
import java.awt.Font;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.xy.XYDataset;

/**
 * The Vector Sum Plot graphic.
 *
 * The vector sum X and Y data is stored in the
 * VectorSumXYDataset object as an array of
 * data and an array of seconds.
 */
public class VectorSumPlot extends VectorApplicationFrame{

    private ChannelSet channelSet = null;
    private VectorSumXYDataset dataset = null;
    private String siteName = null;
    private String yLabel;
    private String yLabelUnits;
    
    /**
     * Create the VectorSumPlot JFrame
     *
     * @param channelSet A channelSet
     * @param siteName Site and channel name
     * @param parentPanel The panel the frame is positioned relative to
     *
     */
    public VectorSumPlot(ChannelSet channelSet, String siteName, JPanel parentPanel) {
        super(siteName);
        this.channelSet = channelSet;
        
        // With other than exactly three channels a message is shown and the constructor returns
        // before any content is set or the frame is made visible.
        if(channelSet.getChannels().size()!=3){
            JOptionPane.showMessageDialog(null,"Insufficient or missing channels to display");
            return;
        }
        ArrayList<Channel> channels = channelSet.getChannelsNoSort();
        // The units code of the first channel, in unsorted order, picks the axis label: 1, 2 and 3
        // are displacement, velocity and acceleration in millimetre units.
        switch (channels.get(0).getUnits()) {
            case 1:
                yLabelUnits = " mm";
                yLabel = "Displacement" + yLabelUnits;
                break;
            case 2:
                yLabelUnits = " mm/s";
                yLabel = "Velocity" + yLabelUnits;
                break;
            case 3:
                yLabelUnits = " mm/s/s";
                yLabel = "Acceleration" + yLabelUnits;
                break;
            default:
                yLabelUnits = "";
                yLabel = "Unknown";
                break;
        }
        // siteName and yLabel must be set before createPanel, because createChart builds the title
        // and axis label from them.
        this.siteName = siteName;
        JPanel extPanel = createPanel();
        extPanel.setPreferredSize(new java.awt.Dimension(700, 500));
        setContentPane(extPanel);
        pack();
        // Offset 50 pixels right and down from the parent panel's position.
        setLocation(parentPanel.getX() + 50, parentPanel.getY() + 50);
        setResizable(false);
        setVisible(true);
    }

    /**
     * Creates a chart
     *
     * @param dataset A dataset.
     *
     * @return the chart.
     */
    private JFreeChart createChart(XYDataset dataset) {

        // create the chart...
        JFreeChart chart = ChartFactory.createXYLineChart(
                "Vector Sum Plot for " + siteName,        // chart title
                "Seconds from " + ((VectorSumXYDataset) dataset).getStartTime().getDateTimeText("-", false, 0),             // x axis label
                yLabel,                       // y axis label
                dataset,                  // data
                PlotOrientation.VERTICAL,
                false,                     // include legend
                true,                     // tooltips
                false                     // urls
        );

        // The subtitle reports the largest vector sum and the seconds value at which it first
        // occurs.
        TextTitle t1 = new TextTitle("Peak Vector Sum " + SeisFormat.f3.form(((VectorSumXYDataset) dataset).getMax()) + yLabelUnits
                + " at " + SeisFormat.f3.form(((VectorSumXYDataset) dataset).getMaxTime()) + " Seconds", new Font("SansSerif", Font.PLAIN, 11));
        chart.addSubtitle(t1);

        final XYPlot plot = chart.getXYPlot();
        // Zero margins make the x axis run from the first sample time to the last.
        plot.getDomainAxis().setLowerMargin(0);
        plot.getDomainAxis().setUpperMargin(0);
        XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) plot.getRenderer();
        return chart;

    }

    /**
     * Creates the new panel and gui components
     *
     * @return The created panel
     */
    public final JPanel createPanel() {
        // The dataset is kept in a field so createTextFile can export it, so createPanel must run
        // before export.
        dataset = new VectorSumXYDataset(channelSet);
        JFreeChart chart = createChart(dataset);
        return new ChartPanel(chart);

    }

    /**
     * Writes fileOnly plus ".txt" with a header row, then one tab-separated time and value row per
     * sample. Errors are printed to standard output, and the method returns true in every case.
     */
    public boolean createTextFile(String fileOnly) {
        try (PrintWriter aPrintWriter = new PrintWriter(new FileWriter(fileOnly + ".txt"))) {
            aPrintWriter.println("Time (seconds)\t" + yLabel);
            for (int i = 0; i < dataset.getItemCount(); i++) {
                aPrintWriter.println(dataset.getX(0, i) + "\t" + dataset.getY(0, i));
            }
            aPrintWriter.close();
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        } 
        return true;
    }

}
