package com.garderel.fileformat.histogram;

import com.garderel.fileformat.HistogramFormat;

/**
 * Histogram format for VIBCONV CSV files.
 */
public class HistogramNcvib extends HistogramFormat
{
}
