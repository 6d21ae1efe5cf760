/*
 * Renders one or more ECG sample rows onto A4-sized bitmaps and writes them as a PDF in a
 * background task. export() first fixes the millimetre-based layout, then calls exportPage()
 * repeatedly for each row. It passes a MutableInt that exportPage advances to the last sample it
 * placed, so the next call resumes after it, and later rows are traced over the pages the first
 * row created. export() then stamps page numbers, and convertToPDF() embeds each bitmap as a JPEG
 * page and reports a result code plus the file Uri through an array. doInBackground() can then
 * open the PDF, and onPostExecute shows a toast for failures.
 */
package com.kc.heartlogic;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.itextpdf.text.Document;
import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.mutable.MutableInt;

public class ExportECG extends AsyncTask<ExportECGParams, Integer, Integer>
{

    /**
     * Used for resources, pixel conversion, the FileProvider Uri and starting the viewer;
     * doInBackground skips the viewer when it is null, but the drawing code and onPostExecute call
     * it directly.
     */
    Context _ctx;
    private static final String TAG = ExportECG.class.getSimpleName();

    /**
     * An empty pname drops the Patient line, and an empty pdate makes the Recorded line format _dt
     * instead.
     */
    String pname = "", pdate = "";
    /**
     * Base name only; convertToPDF appends ".pdf" and places the file under dirFile.
     */
    String fileName;

    boolean doShow = false;
    /**
     * When set, appended in short form to the BID footer line.
     */
    LibConfig.PCB_VERSION_TYPES _PCBVersion;
    /**
     * Sample indices within a row that get a dashed circle; the same indices are checked against
     * every row.
     */
    List<Integer> tagIndexes = null;

    /**
     * Pixel layout values, all set by export() from the mm-to-pixel factor: 1 mm, 10 mm per data
     * unit, grid origin at (5 mm, 35 mm), a 200 by 240 mm grid, 4 mm text line spacing and a 15 mm
     * gap above each trace line; exportPage reads them, so export must run first.
     */
    float _UnitPX, _UnitMVPX, _GridTopXPX, _GridTopYPX, _GridWPX, _GridHPX, _LineSpace, _SpaceBetweenEcgTraceLines;
    /**
     * Activity and symptoms lines are drawn only when non-empty; the MAC, firmware and app version
     * feed the two device footer lines.
     */
    String _Activity = null, _Symptoms = null, _Note = null, dirFile, _DeviceMac = null, _FirmwareVersion = null, _AppVersion = null;

    /**
     * Sets the calibration pulse height (10 mm per unit) and the printed mm/mV figure, e.g. 1.0
     * prints 10mm/mV.
     */
    float _Scale = 10.0f;
    /**
     * Recording instant in UTC, formatted into the Recorded line only when pdate is empty.
     */
    long _dt;
    int _HR;
    /**
     * Paper speed in mm/s and its integer ratio to 25 mm/s, e.g. 25 gives 1 and 50 gives 2; the
     * ratio scales sample spacing and samples per line.
     */
    int _Speed = 25, _SpeedCoeff = _Speed / 25;
    /**
     * Per-sample flags where 1 marks an R peak, aligned to the end of each ECG row.
     */
    int[] _RPeaksMarkInd = null;

    /**
     * Result codes carried as the task's Integer result; Val() is what doInBackground returns and
     * onPostExecute compares against.
     */
    enum MsgEnum {
        Saved(0), Failed(1), ErrorOnExport(2), NONE(3);

        int _Val;

        MsgEnum(int val) {
            _Val = val;
        }

        public int Val() {
            return _Val;
        }
    }

    public ExportECG(Context ctx, String dirPath, String outFileName, String pname, String pdate, long dt, int hr,
                     String note,
                     String activity,
                     String symptoms,
                     List<Integer> _tagIndexes,
                     String DeviceMac,
                     String firmwareVersion,
                     String AppVersion,
                     LibConfig.PCB_VERSION_TYPES pcbVersion,
                     float scaleLevel,
                     int speed,
                     boolean saveToremote,
                     boolean doShow,
                     int[] rPeaksMarkInd,
                     int[] npaks) {
        _ctx = ctx;
        fileName = outFileName;
        this.pname = pname;
        this.pdate = pdate;
        _dt = dt;
        new Date(dt);
        dirFile = dirPath;
        _HR = hr;
        this._Note = note;
        this._Activity = activity;
        this._Symptoms = symptoms;
        this.tagIndexes = _tagIndexes;
        this._DeviceMac = DeviceMac;
        this._FirmwareVersion = firmwareVersion;
        this._AppVersion = AppVersion;
        this._PCBVersion = pcbVersion;
        this._Scale = scaleLevel;
        this._Speed = speed;
        this.doShow = doShow;
        _RPeaksMarkInd = rPeaksMarkInd;

        // The field initializer computed the ratio from the default 25, so it is recomputed once
        // _Speed holds the requested speed.
        _SpeedCoeff = _Speed / 25;

    }

    @Override
    protected Integer doInBackground(ExportECGParams... params) {
        try {
            // All page bitmaps are built before any file is written; pages whose drawing threw are
            // simply absent from the array.
            Bitmap[] list = export(params[0]);
            // One-slot array used as an out-parameter so convertToPDF can return both a status and
            // the file Uri.
            Uri[] uris = new Uri[1];
            Integer res = convertToPDF(list, uris).Val();
            if (doShow) {
                // The slot stays null when convertToPDF fails before setting it, so no viewer is
                // started then.
                if (uris[0] != null && uris[0] != Uri.EMPTY) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // NEW_TASK is required because the context may not be an Activity, and the
                    // read grant lets the viewer open a FileProvider content Uri.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(uris[0], "application/pdf");
                    if (_ctx != null)
                        _ctx.startActivity(intent);
                }
            }
            return res;
        } catch (Exception e) {
            // Any exception from building pages or starting the viewer reports Failed;
            // convertToPDF reports file-writing errors as ErrorOnExport itself.
            LibExHandler.addExData(TAG, e, e.getMessage());
            return MsgEnum.Failed.Val();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(Integer result)
    {
        // Exception data recorded on the worker thread is drained here on the UI thread before the
        // result is shown.
        LibExHandler.drainExData(_ctx);
        // Saved shows no toast, and neither does any code other than Failed and ErrorOnExport.
        if (result != MsgEnum.Saved.Val()) {
            if (result == MsgEnum.Failed.Val())
                Toast.makeText(_ctx, _ctx.getString(R.string.ecgNotSaved), Toast.LENGTH_SHORT).show();
            else if (result == MsgEnum.ErrorOnExport.Val())
                Toast.makeText(_ctx, _ctx.getString(R.string.errorOnExporting), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * With 5 mm side margins the grid spans 5 + 200 + 5 = 210 mm; its bottom at 35 + 240 = 275 mm
     * leaves footer lines down to 275 + 5 × 4 = 295 mm.
     */
    static Size A4Sizemm() {
        return new Size(210, 297);//Size in mm:210x297
    }

    /**
     * Converted through Utils.mm2px and truncated to whole pixels.
     */
    static Size A4Sizepx(Context ctx) {
        return new Size((int) Utils.mm2px(ctx, A4Sizemm().getWidth()), (int) Utils.mm2px(ctx, A4Sizemm().getHeight()));
    }

    private static void setPaintDefault(Paint p) {
        p.setAntiAlias(false);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.GRAY);
        p.setStrokeWidth(1);
    }

    private static void setPaintDot(Paint p) {
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.RED);
        p.setStrokeWidth(2);
    }

    /**
     * Also used for the ECG traces, whose colour is then overridden per row.
     */
    private static void setPaintGridMain(Paint p) {
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.BLACK);
        p.setStrokeWidth(2);
    }

    private static void setPaintScaleUnit(Paint p) {
        p.setAntiAlias(false);
        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.BLACK);
        p.setStrokeWidth(4);
    }

    private static void setPaintForText(Paint p) {
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.BLACK);
        p.setTextSize(25);
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
    }

    private static void setPaintForTextBold(Paint p) {
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.BLACK);
        p.setTextSize(25);
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    }

    /**
     * Draws the bold label, then the value starting at the label's measured width, leaving p in
     * the regular text style; later measureText calls in exportPage rely on that state.
     */
    void writeText(Canvas canvas, String strTitle, String strVal, float x, float y, Paint p) {
        setPaintForTextBold(p);
        float w = p.measureText(strTitle);
        canvas.drawText(strTitle, x, y, p);
        setPaintForText(p);
        canvas.drawText(strVal, x + w, y, p);
    }

    Bitmap[] export(ExportECGParams p) {
        // One millimetre in pixels; every layout value below is a multiple of it.
        _UnitPX = Utils.mm2px(_ctx, 1);
        _UnitMVPX = _UnitPX * 10; //1mV=10mm
        _GridTopXPX = _UnitPX * 5;
        _GridTopYPX = _UnitPX * 35;
        _GridWPX = _UnitPX * 200;
        _GridHPX = _UnitPX * 240;
        _LineSpace = _UnitPX * 4;
        _SpaceBetweenEcgTraceLines = 1.5f * _UnitMVPX;

        List<Bitmap> pagesList = new ArrayList<>();

        for (int ecgRow = 0; ecgRow < p.ecgList.size(); ecgRow++) {

            Float[] row = p.ecgList.get(ecgRow);
            if (row == null || row.length == 0)
                continue;
            // toPrimitive makes a new float array, so exportPage's trimming of oversized samples
            // changes this copy and not p.ecgList.
            float[] ecgData = ArrayUtils.toPrimitive(row);

            List<Bitmap> rowPages = new ArrayList<>();
            // exportPage sets this to the last sample index it consumed; starting at 0 lets the
            // loop begin.
            MutableInt nextIdx = new MutableInt(0);
            int nxtPageNum = 0;
            int startIdx = 0;
            // Each pass yields at most one page, until the last consumed index reaches the final
            // sample.
            while (nextIdx.getValue() < ecgData.length - 1) {
                Bitmap tempBMP = null;
                // Only pages created by earlier rows are reused; this row's new pages wait in
                // rowPages, so a row never draws over its own pages.
                boolean hasPage = pagesList.size() > 0 && nxtPageNum < pagesList.size();
                if (hasPage) {
                    tempBMP = pagesList.get(nxtPageNum);
                }

                // With more than one row the first is drawn red and the rest black, so the
                // overlaid traces stay distinguishable.
                tempBMP = exportPage(tempBMP,
                        ecgRow == 0 && p.ecgList.size() > 1 ? Color.RED : Color.BLACK,
                        ecgData,
                        startIdx,
                        ecgData.length,
                        nxtPageNum,
                        nextIdx);
                // A reused page was drawn in place and needs no adding; a null result adds
                // nothing.
                if (!hasPage && tempBMP != null)
                    rowPages.add(tempBMP);


                // When exportPage consumed nothing, nextIdx is still startIdx - 1, so the same
                // start is tried again.
                startIdx = nextIdx.getValue() + 1;
                nxtPageNum++;
            }

            // Appended only after the row finishes, so the next row finds these pages as reusable.
            pagesList.addAll(rowPages);

        }


        Paint pdfPaint = new Paint();
        pdfPaint.setStyle(Paint.Style.STROKE);
        pdfPaint.setStrokeJoin(Paint.Join.ROUND);
        pdfPaint.setStrokeCap(Paint.Cap.ROUND);
        pdfPaint.setAntiAlias(true);
        setPaintForText(pdfPaint);
        // Numbers are stamped once every row is placed, since only then is the total known; e.g.
        // the second of three pages reads "2 of 3", centred on the first footer line.
        for (int i = 0; i < pagesList.size(); i++) {
            String txtPageNum = (i + 1) + " of " + pagesList.size();
            float w = pdfPaint.measureText(txtPageNum);
            Canvas cvs = new Canvas(pagesList.get(i));
            cvs.drawText(txtPageNum, _GridTopXPX + (_GridWPX / 2) - w / 2, _GridTopYPX + _GridHPX + _LineSpace, pdfPaint);
        }

        return pagesList.toArray(new Bitmap[0]);
    }

    /**
     * Draws one page of a row from startIdx: header, footer, grid and calibration pulse, then
     * trace lines one grid width long stacked downward until the next would pass the grid bottom.
     * A null bitmap gets a new white A4 page; otherwise it draws onto the given page. It returns
     * the page, or null on an exception or a trim before anything was consumed, leaving nextIdx at
     * the last consumed index.
     */
    Bitmap exportPage(Bitmap inputBitmap, int lineColor, float[] ecgData, int startIdx, int totalLength, int pageNum, MutableInt nextIdx) {
        boolean newPage = inputBitmap == null;
        // startIdx - 1 means nothing consumed yet; export adds one to resume.
        nextIdx.setValue(startIdx - 1);

        int totalEcgReadyToPlot = totalLength - startIdx;

        Bitmap bitmapPage = inputBitmap;
        if (inputBitmap == null)
            bitmapPage = Bitmap.createBitmap(A4Sizepx(_ctx).getWidth(), A4Sizepx(_ctx).getHeight(), Bitmap.Config.RGB_565);
        try {
            Canvas canvas = new Canvas(bitmapPage);
            Paint _paint = new Paint();
            _paint.setStyle(Paint.Style.STROKE);
            _paint.setStrokeJoin(Paint.Join.ROUND);
            _paint.setStrokeCap(Paint.Cap.ROUND);
            _paint.setAntiAlias(true);

            // Reused pages keep the earlier row's drawing; only new pages are cleared.
            if (newPage)
                canvas.drawColor(Color.WHITE);//Clear A4 image

            Paint _paintRPeack = new Paint();
            _paintRPeack.setStyle(Paint.Style.STROKE);
            _paintRPeack.setStrokeJoin(Paint.Join.ROUND);
            _paintRPeack.setStrokeCap(Paint.Cap.ROUND);
            _paintRPeack.setAntiAlias(false);
            _paintRPeack.setColor(Color.RED);
            _paintRPeack.setStrokeWidth(20);

            // Decoded for each page and drawn 20 mm wide, its height following the image's aspect
            // ratio, with its right edge on the grid's right edge and its bottom 5 mm above the
            // grid.
            Bitmap zLogo = BitmapFactory.decodeResource(_ctx.getResources(), R.drawable.zivatec_bb);
            float logoSize = _UnitPX * 20;
            float logoGap = _UnitPX * 5;
            float logoScaledHeight = ((float) zLogo.getHeight() / (float) zLogo.getWidth()) * logoSize;
            float logo2x1 = _GridTopXPX + _GridWPX;
            float logo2y1 = _GridTopYPX - logoGap;
            float logo2x2 = logo2x1 - logoSize;
            float logo2y2 = logo2y1 - logoScaledHeight;

            canvas.drawBitmap(zLogo,
                    new Rect(0, 0, zLogo.getWidth(), zLogo.getHeight()),
                    new RectF(logo2x2, logo2y2, logo2x1, logo2y1), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));

            // Without a patient name the Recorded line sits at the logo's vertical middle; with
            // one, the Patient line goes half a logo height above the logo top and Recorded
            // follows 4 mm lower.
            float txtY = logo2y2 + (logoScaledHeight / 2);
            if (pname != null && pname.length() > 0) {
                float patientY = logo2y2 - (logoScaledHeight / 2);
                writeText(canvas, "Patient:     ", this.pname, _GridTopXPX, patientY, _paint);
                txtY = patientY + _LineSpace;
            }

            writeText(canvas, "Recorded:     ", (pdate != null && pdate.length() > 0) ? pdate : Utils.UtcInstantToDateString(_dt, "EEEE MMMM dd, yyyy hh:mm:ss a"), _GridTopXPX, txtY, _paint);

            // Duration of the whole row at 200 samples per second, rounded up, e.g. 3001 samples
            // give 16 seconds; every page of the row shows the same value.
            int seconds = (int) Math.ceil(ecgData.length / 200.0f);
            txtY += _LineSpace;
            writeText(canvas, "Duration:      ", seconds + " seconds", _GridTopXPX, txtY, _paint);

            txtY += _LineSpace;
            writeText(canvas, _ctx.getString(R.string.rpt_heart_rate) + ":   ", Utils.hrIsInNormalRange(_HR) ? _HR + "bpm" : "--", _GridTopXPX, txtY, _paint);

            // Right-aligned to the grid edge, with its baseline 2.5 mm below the logo in the gap
            // above the grid.
            String scaleStr = "Sampling Frequency: 200Hz,  Scale:" + _Speed + "mm/s, " + (int) (_Scale * 10) + "mm/mV";
            setPaintForText(_paint);
            float wc = _paint.measureText(scaleStr);
            canvas.drawText(scaleStr, _GridTopXPX + _GridWPX - wc, logo2y1 + (logoGap / 2), _paint);

            // Both device footer lines appear only when a MAC is given; its colons are stripped.
            if (!TextUtils.isEmpty(_DeviceMac)) {
                final String BID_Lbl = "BID";
                String bid = BID_Lbl + ": " + _DeviceMac.replace(":", "");
                if (!TextUtils.isEmpty(_FirmwareVersion)) {
                    bid += ", " + _FirmwareVersion;
                }

                if (_PCBVersion != null) {
                    bid += " - " + LibConfig.PCBtoShortString(_PCBVersion);
                }
                setPaintForText(_paint);
                canvas.drawText((LibConfig.DeviceIsPocket() ? _ctx.getString(R.string.rpt_DevicePocket) : _ctx.getString(R.string.rpt_DevicePatch)) + " " + bid, _GridTopXPX, _GridTopYPX + _GridHPX + _LineSpace, _paint);
                canvas.drawText(LibConfig.getAppName(_ctx) + " " + _ctx.getString(R.string.rpt_AppVersion) + ": " + _AppVersion, _GridTopXPX, _GridTopYPX + _GridHPX + _LineSpace * 2, _paint);
            }

            // The default is written back into the field, so later pages also show "---".
            if (_Note == null || _Note.length() == 0)
                _Note = "---";
            writeText(canvas, LibConfig.getBuildForLab() ? "Patient Name:     " : "Patient Note:     ", _Note, _GridTopXPX, _GridTopYPX + _GridHPX + _LineSpace * 3, _paint);

            if (_Activity != null && _Activity.length() > 0)
                writeText(canvas, "Patient Activity:     ", _Activity, _GridTopXPX, _GridTopYPX + _GridHPX + _LineSpace * 4, _paint);

            if (_Symptoms != null && _Symptoms.length() > 0)
                writeText(canvas, "Patient Symptoms:     ", _Symptoms, _GridTopXPX, _GridTopYPX + _GridHPX + _LineSpace * 5, _paint);

            String strCopyright = _ctx.getString(R.string.Copyright);
            float w = _paint.measureText(strCopyright);
            canvas.drawText(strCopyright, _GridTopXPX + _GridWPX - w, _GridTopYPX + _GridHPX + _LineSpace, _paint);

            String CompAddress = _ctx.getString(R.string.CompanyWebAddress);
            w = _paint.measureText(CompAddress);
            canvas.drawText(CompAddress, _GridTopXPX + _GridWPX - w, _GridTopYPX + _GridHPX + _LineSpace * 2, _paint);

            // A dot goes at every 1 mm point not lying on a 5 mm line: 160 columns by 192 rows,
            // 30720 points passed to drawPoints as x,y pairs.
            if (!LibConfig.getPdfReduceFileSize()) {
                List<Float> tempArry = new ArrayList<>();
                for (float y = 0; y <= 240; y++)
                    for (float x = 0; x <= 200; x++)
                        if ((int) x % 5 != 0 && (int) y % 5 != 0) {
                            tempArry.add(_GridTopXPX + x * _UnitPX);
                            tempArry.add(_GridTopYPX + y * _UnitPX);
                        }
                float[] dtPairsOfPoints = new float[tempArry.size()];
                // Removing from the tail avoids shifting the list while unboxing each value into
                // the array.
                for (int i = tempArry.size() - 1; i >= 0; i--)
                    dtPairsOfPoints[i] = tempArry.remove(i);
                tempArry.clear();

                setPaintDot(_paint);
                canvas.drawPoints(dtPairsOfPoints, _paint);
            }

            // Holds the grid's bottom y for the vertical lines, then its right x for the
            // horizontal ones.
            float maxX = _GridTopYPX + _GridHPX;
            float inc = 5.0f;
            // Lines every 5 mm; verticals are bold every 25 mm and horizontals every 30 mm, nine
            // bold lines each way.
            for (float i = 0; i <= 200; i += inc) {
                float dx = _GridTopXPX + i * _UnitPX;
                if ((int) i % 25 == 0) setPaintGridMain(_paint);
                else setPaintDefault(_paint);
                canvas.drawLine(dx, _GridTopYPX, dx, maxX, _paint);
            }
            maxX = _GridTopXPX + _GridWPX;
            for (float i = 0; i <= 240; i += inc) {
                float dy = _GridTopYPX + i * _UnitPX;
                if ((int) i % 30 == 0) setPaintGridMain(_paint);
                else setPaintDefault(_paint);
                canvas.drawLine(_GridTopXPX, dy, maxX, dy, _paint);
            }

            // Millimetres per sample in pixels: at 25 mm/s and 200 Hz a sample takes 0.125 mm, and
            // 1600 × 0.125 = 200 mm, one grid width; at 50 mm/s it is 0.25 mm.
            float scaleDX = _UnitPX * 5 / 40.0f * _SpeedCoeff;

            // 1600 samples (8 s at 200 Hz) fill one grid row at 25 mm/s
            int samplesPerLine = 1600 / _SpeedCoeff;

            // Baseline sits 10 mm × (max(2, scale) + 0.5) below the grid top, e.g. 25 mm for scale
            // 1, so that pulse rises to 15 mm below the top.
            float scaleHRStartLinePosY = _GridTopYPX + _UnitMVPX * (Math.max(2, _Scale) + 0.5f);

            // Width of 20 samples: 2.5 mm at 25 mm/s, 5 mm at 50 mm/s.
            float scaleHRStartLinePosX = scaleDX * 20;

            Path scalePath = new Path();

            // Flat to 5 mm, up by 10 mm × scale, across 5 mm × ratio, down, then flat again,
            // ending at 12.5 mm at 25 mm/s and at 25 mm at 50 mm/s; it is drawn on every page.
            scalePath.reset();//Start the Scale and HR line
            scalePath.moveTo(_GridTopXPX + scaleHRStartLinePosX, scaleHRStartLinePosY);
            scalePath.lineTo(_GridTopXPX + scaleHRStartLinePosX, scaleHRStartLinePosY);
            scalePath.lineTo(_GridTopXPX + scaleHRStartLinePosX * 2, scaleHRStartLinePosY);
            scalePath.lineTo(_GridTopXPX + scaleHRStartLinePosX * 2, scaleHRStartLinePosY - (_UnitMVPX * _Scale));
            scalePath.lineTo(_GridTopXPX + (scaleHRStartLinePosX * 2) + (_UnitPX * 5 * _SpeedCoeff), scaleHRStartLinePosY - (_UnitMVPX * _Scale));//ScaleUnitLine
            scalePath.lineTo(_GridTopXPX + (scaleHRStartLinePosX * 2) + (_UnitPX * 5 * _SpeedCoeff), scaleHRStartLinePosY);

            scalePath.lineTo(_GridTopXPX + (scaleHRStartLinePosX * 2) + (_UnitPX * 5 * _SpeedCoeff) + scaleHRStartLinePosX, scaleHRStartLinePosY);

            setPaintScaleUnit(_paint);//Paint of the Scale and HR line
            canvas.drawPath(scalePath, _paint);

            Log.d(TAG, " ecg.length:" + ecgData.length + " - ecgLen:" + totalEcgReadyToPlot);

            Path ecgPath = new Path();

            setPaintGridMain(_paint);
            int segmentLineNumber = 1;
            float topLine = _GridTopYPX, lineStartPosX = 0;
            int ecgSegmentSamples = 0, nextEcgSegmentIndex = 0, segmentStart = 0;
            // Each pass lays out one trace line.
            for (nextEcgSegmentIndex = startIdx; nextEcgSegmentIndex < totalLength; nextEcgSegmentIndex = segmentStart + ecgSegmentSamples) {
                // Start of the segment, before leading pause samples are skipped
                segmentStart = nextEcgSegmentIndex;
                boolean firstLineNumber = segmentLineNumber == 1;
                lineStartPosX = firstLineNumber ? _GridTopXPX + (_UnitPX * 25) : _GridTopXPX;

                // The first line is shorter, it starts after the scale mark
                ecgSegmentSamples = firstLineNumber ? samplesPerLine - (int)(2 / _SpeedCoeff) * 100 : samplesPerLine;

                int ecgSegmentIndex = Math.min(ecgData.length, nextEcgSegmentIndex + ecgSegmentSamples);

                Log.d(TAG, "***************");
                Log.d(TAG, "pageNum: " + (pageNum + 1) + " - segmentLineNumber: " + segmentLineNumber + " - i:" + nextEcgSegmentIndex);
                Log.d(TAG, "ecgSegmentIndex: [" + nextEcgSegmentIndex + " ~ " + ecgSegmentIndex + "] Len:" + (ecgSegmentIndex - nextEcgSegmentIndex));
                Log.d(TAG, "lineStartPosX:" + lineStartPosX + " - lineStartPosY:" + topLine);
                float[] ecgDataSegment = ArrayUtils.subarray(ecgData, nextEcgSegmentIndex, ecgSegmentIndex);
                // Pauses are dropped only to find the value range; drawing still walks the
                // original samples, so gaps keep their width.
                float[] ecgWithoutGaps = ArrayUtils.removeAllOccurences(ecgDataSegment, ECGFileHeader.FakeValueForSample);//40 marks a pause

                float subtAmount;
                // An empty or all-pause segment draws nothing and leaves topLine unchanged;
                // nextIdx jumps to its end so export resumes past it.
                if (ecgDataSegment.length == 0 || ecgWithoutGaps.length == 0) {
                    nextIdx.setValue(ecgSegmentIndex);
                } else {
                    // Element 0 is the minimum and element 1 the maximum.
                    float[] EcgMinMaxValInLine = ArrayListHelper.getMinMax(ecgWithoutGaps, new int[2]);
                    // The limit is the grid height less the 15 mm gap, 225 mm, so a swing above
                    // 22.5 units cannot fit.
                    float maxLimit = _GridHPX - _SpaceBetweenEcgTraceLines;
                    if ((EcgMinMaxValInLine[1] - EcgMinMaxValInLine[0]) * _UnitMVPX > maxLimit)
                    {
                        // indexOf returns the first occurrence within the segment, shifted back to
                        // a row index below.
                        int min = ArrayUtils.indexOf(ecgDataSegment, EcgMinMaxValInLine[0]);
                        int max = ArrayUtils.indexOf(ecgDataSegment, EcgMinMaxValInLine[1]);

                        // When a row's swing plus its spacing is taller than the whole grid, so
                        // the row fits on no page, its min and max samples are overwritten with
                        // the pause value 40 in the caller's array, and the page returns early.
                        // The caller's loop then re-enters from the same start, so it keeps
                        // trimming extremes until the row fits.
                        ecgData[min + nextEcgSegmentIndex] = ECGFileHeader.FakeValueForSample;
                        ecgData[max + nextEcgSegmentIndex] = ECGFileHeader.FakeValueForSample;

                        // Null only when this page consumed nothing, so export adds no empty page;
                        // otherwise the partly filled page is kept and the trimmed segment starts
                        // the next page.
                        return nextIdx.getValue() == startIdx - 1 ? null : bitmapPage;
                    } else {
                        // The band is the swing height; topLine becomes its bottom, where the
                        // minimum value is drawn.
                        subtAmount = (EcgMinMaxValInLine[1] - EcgMinMaxValInLine[0]) * _UnitMVPX;
                        topLine += subtAmount + _SpaceBetweenEcgTraceLines;
                    }

                    // A line that would end below the grid is left for the next page; nextIdx
                    // still points at the previous line's last sample.
                    if (topLine > _GridTopYPX + _GridHPX)
                        return bitmapPage;

                    while (nextEcgSegmentIndex < totalLength && ecgData[nextEcgSegmentIndex] == ECGFileHeader.FakeValueForSample) nextEcgSegmentIndex++;
                    // Leading pauses were skipped, so x is measured from the first real sample and
                    // the line begins at lineStartPosX.
                    if (nextEcgSegmentIndex < ecgSegmentIndex) {
                        ecgPath.reset();
                        // y is topLine minus the sample's height above the line minimum.
                        ecgPath.moveTo(lineStartPosX, topLine - (ecgData[nextEcgSegmentIndex] - EcgMinMaxValInLine[0]) * _UnitMVPX);

                        PointF pointF;
                        boolean reStart = false;
                        for (int j = nextEcgSegmentIndex; j < ecgSegmentIndex; j++) {
                            // Every visited sample, pause or not, counts as consumed.
                            nextIdx.setValue(j);
                            pointF = new PointF((j - nextEcgSegmentIndex) * scaleDX + lineStartPosX, (topLine - (ecgData[j] - EcgMinMaxValInLine[0]) * _UnitMVPX));
                            // At a pause the path so far is stroked and the next real sample opens
                            // a new subpath with moveTo, so no line bridges the gap while x keeps
                            // advancing.
                            if (ecgData[j] == ECGFileHeader.FakeValueForSample) {
                                reStart = true;
                                _paint.setColor(lineColor);
                                canvas.drawPath(ecgPath, _paint);
                            } else {
                                if (reStart) {
                                    ecgPath.moveTo(pointF.x, pointF.y);
                                    reStart = false;
                                }

                                ecgPath.lineTo(pointF.x, pointF.y);
                                if (LibConfig.getPdfColorizeCriticalPoints()) {
                                    // R-peak marks are aligned to the end of the ECG data
                                    int rPeakIdx = _RPeaksMarkInd == null ? -1 : j - (ecgData.length - _RPeaksMarkInd.length);
                                    // E.g. 3000 samples with 2500 flags map sample 600 to flag
                                    // 100; samples before 500 give a negative index and get no
                                    // mark.
                                    if (rPeakIdx >= 0 && rPeakIdx < _RPeaksMarkInd.length && _RPeaksMarkInd[rPeakIdx] == 1)
                                    {
                                        _paintRPeack.setColor(Color.BLUE);
                                        canvas.drawPoint(pointF.x, pointF.y, _paintRPeack);
                                    }
                                }

                                // Tagged samples get a dashed circle of 30 px radius around the
                                // trace point.
                                if (tagIndexes != null && tagIndexes.contains(j)) {
                                    _paintRPeack.setColor(_ctx.getResources().getColor(R.color.colorTertiary));
                                    _paintRPeack.setPathEffect(new DashPathEffect(new float[]{5, 5}, 3));
                                    _paintRPeack.setStyle(Paint.Style.STROKE);
                                    _paintRPeack.setStrokeWidth(2);
                                    canvas.drawCircle(pointF.x, pointF.y, 30, _paintRPeack);
                                }
                            }
                        }
                        // Strokes the part of the path after the last pause.
                        _paint.setColor(lineColor);
                        canvas.drawPath(ecgPath, _paint);
                    }
                }

                segmentLineNumber++;
            }
        } catch (Exception e) {
            LibExHandler.addExData(TAG, e, e.getMessage());
            // A failed page ends its row, so export() does not retry the same start forever.
            nextIdx.setValue(totalLength);
            return null;
        }
        return bitmapPage;
    }

    /**
     * Writes each bitmap as a full-width JPEG on its own PDF page and sets fileUri[0] to a Uri a
     * viewer can read. A failing image is logged and left out; any other error returns
     * ErrorOnExport with fileUri[0] unset.
     */
    MsgEnum convertToPDF(Bitmap[] images, Uri[] fileUri) {

        try {
            File file = null;

            // If external storage is not mounted, file stays null and the FileOutputStream
            // constructor throws, so the method returns ErrorOnExport.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File destinationDirectory = new File(dirFile);
                if (!destinationDirectory.exists())
                    destinationDirectory.mkdirs();

                // An existing file with this name is overwritten by the stream below.
                file = new File(destinationDirectory.getAbsolutePath() + File.separator + fileName + ".pdf");

            }
            FileOutputStream fos = new FileOutputStream(file);

            // iText's Document constructor uses its default A4 page size.
            Document document = new Document();
            PdfWriter.getInstance(document, fos);
            document.open();
            document.setMargins(0, 0, 0, 0);

            for (Bitmap bitmap : images) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Quality 100 keeps compression loss lowest on thin grid and trace lines.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                try {
                    Image image = Image.getInstance(stream.toByteArray());
                    // Percentage that scales the image to the page width with zero margins, e.g. a
                    // 595-wide page and a 1190-wide image give 50.
                    float scaler = (((document.getPageSize().getWidth() - document.leftMargin()
                            - document.rightMargin() - 0) / image.getWidth()) * 100);
                    Log.d(TAG, "scaler: " + scaler + " - documentPageSize(w,h):(" + document.getPageSize().getWidth() + "," + document.getPageSize().getHeight() + ") - document.leftMargin:" + document.leftMargin() + " - document.rightMargin:" + document.rightMargin());
                    Log.d(TAG, "Image(w,h):(" + image.getWidth() + "," + image.getHeight() + ")");

                    image.scalePercent(scaler);
                    image.setAlignment(Image.MIDDLE | Image.TEXTWRAP);

                    document.newPage();
                    document.add(image);
                } catch (Exception e) {
                    LibExHandler.addExData(TAG, e, e.getMessage());
                }
            }
            document.close();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                fileUri[0] = FileProvider.getUriForFile(_ctx,
                        _ctx.getApplicationContext().getPackageName() + ".provider", file);
            else
                fileUri[0] = Uri.fromFile(file);
            return MsgEnum.Saved;
        } catch (Exception e) {
            LibExHandler.addExData(TAG, e, e.getMessage());
            return MsgEnum.ErrorOnExport;
        }
    }

}
