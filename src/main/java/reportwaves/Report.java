/*
 * makeReport does all the work in one pass: it narrows a clone of the data set to one site, opens
 * an iText document in landscape A4 and adds the pages in a fixed order (first page, then
 * waveforms, Fourier and the peak table as flagged). Every page after the first starts with
 * doc.newPage(). The drawn pages use one direct-content layer of the writer, while the first page
 * and the table page are built from paragraphs. The start and stop times and the channel list are
 * read once, and all pages share them. addLine formats each label and value row of the first page.
 */
package reportwaves;

import com.garderel.util.SeisCalendar;
import com.garderel.wave.Channel;
import com.garderel.wave.CountConverter;
import com.garderel.wave.SiteDataSet;
import com.garderel.wave.Waveform;
import com.garderel.wavegui.FourierImage;
import com.garderel.wavegui.ReportSiteDataSetPanel;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Graphics2D;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Writes the report of one site as a PDF (landscape A4): a first page with the logo, title, site,
 * location, time span and notes, then, as asked, one page of waveforms drawn by
 * ReportSiteDataSetPanel, one page with the Fourier spectrum of each channel drawn by FourierImage
 * in report mode, and one page with the peak and zero-crossing frequency of each channel. The
 * drawings go in as shapes, so every character the panels draw shows as on screen.
 */
public class Report {

    /**
     * Margin in PDF points, the same on all four sides. Landscape A4 is 842 x 595 points, so the
     * content area used below is 770 x 523.
     */
    static final float MARGIN = 36;
    /**
     * The title is bold 22 pt; labels and table heads are bold 12 pt; body text and table cells
     * are regular 11 pt.
     */
    static final Font TITLEFONT = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 22);
    static final Font HEADFONT = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 12);
    static final Font TEXTFONT = FontFactory.getFont(FontFactory.HELVETICA, 11);

    /**
     * sitename and notes must not be null, because sitename.isEmpty() is called and notes becomes
     * a paragraph. freqLimit goes to FourierImage.setReport, and accelMode and pressureMode go to
     * the waveform panel. Every failure propagates as an Exception.
     */
    public static void makeReport(SiteDataSet sds, String siteCode, File dest, boolean waveforms,
            boolean fourier, boolean zeroCrossing, String sitename, String location, String title,
            String notes, String logoPath, int freqLimit, int accelMode, int pressureMode) throws Exception {
        // oneChild(siteCode) is applied to the clone, not to the caller's sds, and every later
        // read uses the clone.
        SiteDataSet site = (SiteDataSet) sds.clone();
        site.oneChild(siteCode);
        SeisCalendar start = site.getStartCalendar();
        SeisCalendar stop = site.getStopCalendar();
        ArrayList<Channel> chans = site.getChannelsNoSort();

        // rotate() swaps the A4 sides, so width is the long edge.
        Rectangle page = PageSize.A4.rotate();
        Document doc = new Document(page, MARGIN, MARGIN, MARGIN, MARGIN);
        try (FileOutputStream fos = new FileOutputStream(dest)) {
            // The writer is bound to the document and the stream before open(), so everything
            // added after open() is written to dest.
            PdfWriter writer = PdfWriter.getInstance(doc, fos);
            doc.open();

            // The logo is optional: with a null path or a missing file, the first page starts with
            // the title. scaleToFit fits the image inside 200 x 80 points and keeps its
            // proportions.
            if (logoPath != null && new File(logoPath).exists()) {
                Image logo = Image.getInstance(logoPath);
                logo.scaleToFit(200, 80);
                logo.setAlignment(Element.ALIGN_RIGHT);
                doc.add(logo);
            }
            doc.add(new Paragraph(title, TITLEFONT));
            // A paragraph holding one space serves as a blank line for spacing.
            doc.add(new Paragraph(" "));
            // Example: code "ABC" with site name "Hill" gives "ABC - Hill"; with an empty name it
            // gives just "ABC".
            addLine(doc, "Site", siteCode + (sitename.isEmpty() ? "" : " - " + sitename));
            addLine(doc, "Location", location);
            addLine(doc, "From", start.getDateTimeText("-", true, 2) + " UTC");
            addLine(doc, "To", stop.getDateTimeText("-", true, 2) + " UTC");
            addLine(doc, "Channels", String.valueOf(chans.size()));
            doc.add(new Paragraph(" "));
            doc.add(new Paragraph("Notes", HEADFONT));
            doc.add(new Paragraph(notes, TEXTFONT));

            // The drawing area left inside the margins, for example 770 x 523 points.
            float w = page.getWidth() - 2 * MARGIN;
            float h = page.getHeight() - 2 * MARGIN;
            // The direct content sits outside the paragraph flow, so graphics drawn on it are
            // placed by coordinates on the current page.
            PdfContentByte cb = writer.getDirectContent();

            if (waveforms) {
                doc.newPage();
                ReportSiteDataSetPanel panel = new ReportSiteDataSetPanel(site, accelMode, pressureMode);
                // Each channel gets at least a seventh of the height, for example (int)(523 / 7) =
                // 74.
                panel.setMinChanHeight((int) (h / 7));
                panel.setSize((int) w, (int) h);
                // The graphics covers the whole page. translate moves its origin in by the margin,
                // and the clip keeps the drawing inside the w x h box.
                Graphics2D g = cb.createGraphicsShapes(page.getWidth(), page.getHeight());
                g.translate(MARGIN, MARGIN);
                g.setClip(0, 0, (int) w, (int) h);
                panel.print(g);
                // dispose ends this graphics so its drawing is written into the page before the
                // next page is started.
                g.dispose();
            }

            // The page is skipped when there are no channels. This also keeps h / chans.size()
            // from dividing by zero.
            if (fourier && !chans.isEmpty()) {
                doc.newPage();
                Graphics2D g = cb.createGraphicsShapes(page.getWidth(), page.getHeight());
                // Height of each channel's band. With 3 channels and h = 523, each = 174: 16
                // points go to the heading and 158 to the spectrum.
                int each = (int) (h / chans.size());
                for (int i = 0; i < chans.size(); i++) {
                    Channel chan = chans.get(i);
                    FourierImage fi = new FourierImage();
                    fi.setChannel(chan, start, stop, chan.getUnits());
                    fi.transform(chan.getUnits());
                    fi.setReport(freqLimit);
                    fi.makeImage((int) w, each - 16);
                    g.setColor(java.awt.Color.black);
                    g.setFont(new java.awt.Font("SansSerif", java.awt.Font.BOLD, 11));
                    // The baseline is 11 points below the band's top, which matches the 11 pt
                    // heading font, so the text sits inside the 16 point heading strip.
                    g.drawString("Fourier - " + chan.getSiteCode() + " " + chan.getName(),
                            (int) MARGIN, (int) MARGIN + i * each + 11);
                    // Graphics.create gives a child translated to the band below the heading and
                    // clipped to w x (each - 16), so one spectrum cannot draw over the next.
                    Graphics2D gc = (Graphics2D) g.create((int) MARGIN, (int) MARGIN + i * each + 16, (int) w, each - 16);
                    fi.makeImage((int) w, each - 16, gc);
                    gc.dispose();
                }
                g.dispose();
            }

            // This page has no check for an empty channel list. With no channels, the table holds
            // only its heading row.
            if (zeroCrossing) {
                doc.newPage();
                doc.add(new Paragraph("Peaks and zero-crossing frequencies", HEADFONT));
                doc.add(new Paragraph(" "));
                // Five columns with relative widths 2:2:3:3:2, stretched to the full text width.
                PdfPTable table = new PdfPTable(new float[] {2, 2, 3, 3, 2});
                table.setWidthPercentage(100);
                // The five heading cells fill the first row before any channel row.
                for (String head : new String[] {"Channel", "Peak (counts)", "Peak", "Time of peak", "Frequency (Hz)"})
                    table.addCell(new Paragraph(head, HEADFONT));
                for (Channel chan : chans) {
                    Waveform wave = chan.getFilteredWave();
                    float peak = chan.getPeak();
                    int n = chan.getPeakIndex();
                    // The frequency is computed only when there is a filtered wave and the peak
                    // index lies strictly inside it (0 < n < samples). In any other case,
                    // including n == 0, the cell shows 0.00.
                    float hz = (wave != null && n > 0 && n < wave.getNumSamples()) ? wave.getCrossingFrequency(n) : 0f;
                    table.addCell(new Paragraph(chan.getName(), TEXTFONT));
                    table.addCell(new Paragraph(String.format("%.0f", peak), TEXTFONT));
                    // A converted peak appears only for channels with true values; other channels
                    // get an empty cell.
                    table.addCell(new Paragraph(chan.hasTrueValues()
                            ? CountConverter.getTrueValueStringNoUnicode(chan.getTrueValueM(peak), chan.getDisplayUnits()) : "", TEXTFONT));
                    table.addCell(new Paragraph(wave == null ? "" : chan.getPeakTime().getDateTimeText("-", true, 3), TEXTFONT));
                    table.addCell(new Paragraph(String.format("%.2f", hz), TEXTFONT));
                }
                doc.add(table);
            }
            doc.close();
        }
    }

    /**
     * Label and value share one paragraph: the label is bold and followed by a colon and two
     * spaces, the value is regular. Example: "Site:  ABC - Hill".
     */
    private static void addLine(Document doc, String label, String text) throws Exception {
        Paragraph p = new Paragraph(label + ":  ", HEADFONT);
        p.add(new com.lowagie.text.Chunk(text, TEXTFONT));
        doc.add(p);
    }
}
