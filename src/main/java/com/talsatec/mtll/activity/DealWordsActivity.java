/*
 * Lays a user's words, as a styled bubble, over the picture that BitmapUtils holds as current, and
 * saves the combined image. onCreate starts a background load of that picture. Once it lands, the
 * task opens DealInputWordsActivity as request 6, whose result stores the words and alignment and
 * wakes the style, color and history tabs. From then on each color, style or typeface choice
 * updates one of the shared fields inputWords, textColor, backgroundRes, alignType and
 * selectedPath, then redraws through wordsImageView.showBubble with all five. Saving renders the
 * bubble onto the current picture, writes a JPEG, registers it with BitmapUtils and returns its
 * index to the caller.
 */
package com.talsatec.mtll.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.activity.view.DealWordsImageView;
import com.talsatec.mtll.util.FileUtils;
import com.talsatec.mtll.util.BitmapUtils;
import com.talsatec.mtll.util.PathUtils;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.util.PathUtils;
import com.tencent.stat.StatService;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * One onClick switch covers the buttons, the tabs and the color and style items. The style, color
 * and history tabs are given this listener only when request 6 returns with words, so before that
 * a tap on them reaches none of its cases.
 */
public class DealWordsActivity extends SuperActivity implements OnClickListener
{
    /**
     * Draws the picture and the bubble, and renders the bitmap that a save writes out;
     * ClearRowClickListener reaches it directly to swap in the loaded picture.
     */
    DealWordsImageView wordsImageView;

    RelativeLayout     canvasLayout;

    private Button     backButton;

    private Button     saveButton;

    private RadioButton styleRadio;

    private RadioButton colorRadio;

    /**
     * Kept unclickable while an input screen is pending: onCreate and the input tab turn it off,
     * and onActivityResult turns it back on for any result, so the input screen cannot be opened
     * twice at once.
     */
    RadioButton         inputRadio;

    private RadioButton historyRadio;

    /**
     * Sent to the input screen each time so that editing resumes from the last accepted text; it
     * is replaced only by a -1 (RESULT_OK) result for request 6.
     */
    String                  inputWords            = "";
    /**
     * 0 is the plain choice, and the first style item sets it again.
     */
    int                     backgroundRes         = 0;// 文字背景样式的资源 id
    /**
     * Starts at 2, yet a request-6 result without "align_type" falls back to 1, not to this
     * starting value.
     */
    int                     alignType             = 2;
    /**
     * Starts from a color resource read in onCreate; each color item replaces it.
     */
    int                     textColor;
    /**
     * Set only by selectHistory, to a strip item's tag: an absolute file path under
     * PathUtils.FONT_DIR, or null for the leading item. highlightHistoryItem compares it with each
     * tag.
     */
    String                  selectedPath          = null;// 所选择的图片路径           

    /**
     * Keyed 0, 1, 2… in insertion order: the leading item first, then one entry per file. The
     * trailing download item is never put here, so the highlighting loop never touches it.
     */
    private SparseArray     thumbViews            = new SparseArray();

    /**
     * Views are looked up and listeners attached before the load starts, because the load's
     * completion uses wordsImageView and inputRadio.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2130903060);

        wordsImageView = (DealWordsImageView) findViewById(2131165301);
        wordsImageView.setActivity(this);
        // Shows a bundled drawable at once; the load started below replaces it only when it
        // returns a non-null picture.
        wordsImageView.setBitmap(BitmapFactory.decodeResource(getResources(), 2130837860));
        canvasLayout = (RelativeLayout) findViewById(2131165300);
        backButton = (Button) findViewById(2131165309);
        backButton.setOnClickListener(this);
        saveButton = (Button) findViewById(2131165299);
        saveButton.setOnClickListener(this);
        inputRadio = (RadioButton) findViewById(2131165410);
        inputRadio.setOnClickListener(this);
        inputRadio.setClickable(false);
        styleRadio = (RadioButton) findViewById(2131165412);
        colorRadio = (RadioButton) findViewById(2131165413);
        historyRadio = (RadioButton) findViewById(2131165411);

        textColor = getResources().getColor(2131034119);

        // The current picture is fetched off the main thread, and the input screen opens only
        // after it lands, so the picture is already in place behind the words.
        new ClearRowClickListener(this, (byte) 0).execute();
    }

    // 高亮所选的背景样式，其余样式取消高亮
    private void selectBackgroundItem(int id) {
        // Clears all fourteen style frames, then marks the given one; id must name a view in this
        // layout, or the last line dereferences null.
        findViewById(2131165312).setBackgroundDrawable(null);
        findViewById(2131165314).setBackgroundDrawable(null);
        findViewById(2131165316).setBackgroundDrawable(null);
        findViewById(2131165318).setBackgroundDrawable(null);
        findViewById(2131165320).setBackgroundDrawable(null);
        findViewById(2131165322).setBackgroundDrawable(null);
        findViewById(2131165324).setBackgroundDrawable(null);
        findViewById(2131165326).setBackgroundDrawable(null);
        findViewById(2131165328).setBackgroundDrawable(null);
        findViewById(2131165330).setBackgroundDrawable(null);
        findViewById(2131165332).setBackgroundDrawable(null);
        findViewById(2131165334).setBackgroundDrawable(null);
        findViewById(2131165336).setBackgroundDrawable(null);
        findViewById(2131165338).setBackgroundDrawable(null);
        findViewById(id).setBackgroundResource(2130837948);
    }

    // 高亮所选的文字颜色，其余颜色取消高亮
    private void selectColorItem(int id) {
        // Follows the same pattern as selectBackgroundItem, over thirty-three color frames and
        // with the same marker drawable.
        findViewById(2131165342).setBackgroundDrawable(null);
        findViewById(2131165344).setBackgroundDrawable(null);
        findViewById(2131165346).setBackgroundDrawable(null);
        findViewById(2131165348).setBackgroundDrawable(null);
        findViewById(2131165350).setBackgroundDrawable(null);
        findViewById(2131165352).setBackgroundDrawable(null);
        findViewById(2131165354).setBackgroundDrawable(null);
        findViewById(2131165356).setBackgroundDrawable(null);
        findViewById(2131165358).setBackgroundDrawable(null);
        findViewById(2131165360).setBackgroundDrawable(null);
        findViewById(2131165362).setBackgroundDrawable(null);
        findViewById(2131165364).setBackgroundDrawable(null);
        findViewById(2131165366).setBackgroundDrawable(null);
        findViewById(2131165368).setBackgroundDrawable(null);
        findViewById(2131165370).setBackgroundDrawable(null);
        findViewById(2131165372).setBackgroundDrawable(null);
        findViewById(2131165374).setBackgroundDrawable(null);
        findViewById(2131165376).setBackgroundDrawable(null);
        findViewById(2131165378).setBackgroundDrawable(null);
        findViewById(2131165380).setBackgroundDrawable(null);
        findViewById(2131165382).setBackgroundDrawable(null);
        findViewById(2131165384).setBackgroundDrawable(null);
        findViewById(2131165386).setBackgroundDrawable(null);
        findViewById(2131165388).setBackgroundDrawable(null);
        findViewById(2131165390).setBackgroundDrawable(null);
        findViewById(2131165392).setBackgroundDrawable(null);
        findViewById(2131165394).setBackgroundDrawable(null);
        findViewById(2131165396).setBackgroundDrawable(null);
        findViewById(2131165398).setBackgroundDrawable(null);
        findViewById(2131165400).setBackgroundDrawable(null);
        findViewById(2131165402).setBackgroundDrawable(null);
        findViewById(2131165404).setBackgroundDrawable(null);
        findViewById(2131165406).setBackgroundDrawable(null);
        findViewById(id).setBackgroundResource(2130837948);
    }

    /**
     * Every color and style case marks the view whose id is one above the clicked id; for example,
     * a click on 2131165343 marks 2131165344. Adding an item therefore needs a case here plus a
     * matching line in selectColorItem or selectBackgroundItem.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            // Each color case stores its color and then redraws with all five fields, so the
            // bubble keeps the current words, style, alignment and typeface.
            case 2131165341:
                textColor = getResources().getColor(2131034120);
                wordsImageView.showBubble(inputWords, textColor, backgroundRes, alignType, selectedPath);
                selectColorItem(2131165342);
                break;
            case 2131165343:
                textColor = getResources().getColor(2131034121);
                wordsImageView.showBubble(inputWords, textColor, backgroundRes, alignType, selectedPath);
                selectColorItem(2131165344);
                break;
            case 2131165345:
                textColor = getResources().getColor(2131034122);
                wordsImageView.showBubble(inputWords, textColor, backgroundRes, alignType, selectedPath);
                selectColorItem(2131165346);
                break;
            case 2131165347:
                textColor = getResources().getColor(2131034123);
                wordsImageView.showBubble(inputWords, textColor, backgroundRes, alignType, selectedPath);
                selectColorItem(2131165348);
                break;
            case 2131165349:
                textColor = getResources().getColor(2131034124);
                wordsImageView.showBubble(inputWords, textColor, backgroundRes, alignType, selectedPath);
                selectColorItem(2131165350);
                break;
            case 2131165351:
                textColor = getResources().getColor(2131034125);
                wordsImageView.showBubble(inputWords, textColor, backgroundRes, alignType, selectedPath);
                selectColorItem(2131165352);
                break;
            case 2131165353:
                textColor = getResources().getColor(2131034126);
                wordsImageView.showBubble(inputWords, textColor, backgroundRes, alignType, selectedPath);
                selectColorItem(2131165354);
                break;
            case 2131165355:
                textColor = getResources().getColor(2131034127);
                wordsImageView.showBubble(inputWords, textColor, backgroundRes, alignType, selectedPath);
                selectColorItem(2131165356);
                break;
            case 2131165357:
                textColor = getResources().getColor(2131034128);
                wordsImageView.showBubble(inputWords, textColor, backgroundRes, alignType, selectedPath);
                selectColorItem(2131165358);
                break;
            case 2131165359:
                textColor = getResources().getColor(2131034129);
                wordsImageView.showBubble(inputWords, textColor, backgroundRes, alignType, selectedPath);
                selectColorItem(2131165360);
                break;
            case 2131165361:
                textColor = getResources().getColor(2131034130);
                wordsImageView.showBubble(inputWords, textColor, backgroundRes, alignType, selectedPath);
                selectColorItem(2131165362);
                break;
            case 2131165363:
                textColor = getResources().getColor(2131034131);
                wordsImageView.showBubble(inputWords, textColor, backgroundRes, alignType, selectedPath);
                selectColorItem(2131165364);
                break;
            case 2131165365:
                textColor = getResources().getColor(2131034132);
                wordsImageView.showBubble(inputWords, textColor, backgroundRes, alignType, selectedPath);
                selectColorItem(2131165366);
                break;
            case 2131165367:
                textColor = getResources().getColor(2131034133);
                wordsImageView.showBubble(inputWords, textColor, backgroundRes, alignType, selectedPath);
                selectColorItem(2131165368);
                break;
            case 2131165369:
                textColor = getResources().getColor(2131034134);
                wordsImageView.showBubble(inputWords, textColor, backgroundRes, alignType, selectedPath);
                selectColorItem(2131165370);
                break;
            case 2131165371:
                textColor = getResources().getColor(2131034135);
                wordsImageView.showBubble(inputWords, textColor, backgroundRes, alignType, selectedPath);
                selectColorItem(2131165372);
                break;
            case 2131165373:
                textColor = getResources().getColor(2131034136);
                wordsImageView.showBubble(inputWords, textColor, backgroundRes, alignType, selectedPath);
                selectColorItem(2131165374);
                break;
            case 2131165375:
                textColor = getResources().getColor(2131034137);
                wordsImageView.showBubble(inputWords, textColor, backgroundRes, alignType, selectedPath);
                selectColorItem(2131165376);
                break;
            case 2131165377:
                textColor = getResources().getColor(2131034138);
                wordsImageView.showBubble(inputWords, textColor, backgroundRes, alignType, selectedPath);
                selectColorItem(2131165378);
                break;
            case 2131165379:
                textColor = getResources().getColor(2131034139);
                wordsImageView.showBubble(inputWords, textColor, backgroundRes, alignType, selectedPath);
                selectColorItem(2131165380);
                break;
            case 2131165381:
                textColor = getResources().getColor(2131034140);
                wordsImageView.showBubble(inputWords, textColor, backgroundRes, alignType, selectedPath);
                selectColorItem(2131165382);
                break;
            case 2131165383:
                textColor = getResources().getColor(2131034141);
                wordsImageView.showBubble(inputWords, textColor, backgroundRes, alignType, selectedPath);
                selectColorItem(2131165384);
                break;
            case 2131165385:
                textColor = getResources().getColor(2131034142);
                wordsImageView.showBubble(inputWords, textColor, backgroundRes, alignType, selectedPath);
                selectColorItem(2131165386);
                break;
            case 2131165387:
                textColor = getResources().getColor(2131034143);
                wordsImageView.showBubble(inputWords, textColor, backgroundRes, alignType, selectedPath);
                selectColorItem(2131165388);
                break;
            case 2131165389:
                textColor = getResources().getColor(2131034144);
                wordsImageView.showBubble(inputWords, textColor, backgroundRes, alignType, selectedPath);
                selectColorItem(2131165390);
                break;
            case 2131165391:
                textColor = getResources().getColor(2131034145);
                wordsImageView.showBubble(inputWords, textColor, backgroundRes, alignType, selectedPath);
                selectColorItem(2131165392);
                break;
            case 2131165393:
                textColor = getResources().getColor(2131034146);
                wordsImageView.showBubble(inputWords, textColor, backgroundRes, alignType, selectedPath);
                selectColorItem(2131165394);
                break;
            case 2131165395:
                textColor = getResources().getColor(2131034147);
                wordsImageView.showBubble(inputWords, textColor, backgroundRes, alignType, selectedPath);
                selectColorItem(2131165396);
                break;
            case 2131165397:
                textColor = getResources().getColor(2131034148);
                wordsImageView.showBubble(inputWords, textColor, backgroundRes, alignType, selectedPath);
                selectColorItem(2131165398);
                break;
            case 2131165399:
                textColor = getResources().getColor(2131034149);
                wordsImageView.showBubble(inputWords, textColor, backgroundRes, alignType, selectedPath);
                selectColorItem(2131165400);
                break;
            case 2131165401:
                textColor = getResources().getColor(2131034150);
                wordsImageView.showBubble(inputWords, textColor, backgroundRes, alignType, selectedPath);
                selectColorItem(2131165402);
                break;
            case 2131165403:
                textColor = getResources().getColor(2131034151);
                wordsImageView.showBubble(inputWords, textColor, backgroundRes, alignType, selectedPath);
                selectColorItem(2131165404);
                break;
            case 2131165405:
                textColor = getResources().getColor(2131034152);
                wordsImageView.showBubble(inputWords, textColor, backgroundRes, alignType, selectedPath);
                selectColorItem(2131165406);
                break;
            // Style cases follow the same steps with backgroundRes; this one restores 0, the value
            // the field starts with.
            case 2131165311:
                backgroundRes = 0;
                wordsImageView.showBubble(inputWords, textColor, backgroundRes, alignType, selectedPath);
                selectBackgroundItem(2131165312);
                break;
            case 2131165313:
                backgroundRes = 2130837896;
                wordsImageView.showBubble(inputWords, textColor, backgroundRes, alignType, selectedPath);
                selectBackgroundItem(2131165314);
                break;
            case 2131165315:
                backgroundRes = 2130837901;
                wordsImageView.showBubble(inputWords, textColor, backgroundRes, alignType, selectedPath);
                selectBackgroundItem(2131165316);
                break;
            case 2131165317:
                backgroundRes = 2130837902;
                wordsImageView.showBubble(inputWords, textColor, backgroundRes, alignType, selectedPath);
                selectBackgroundItem(2131165318);
                break;
            case 2131165319:
                backgroundRes = 2130837903;
                wordsImageView.showBubble(inputWords, textColor, backgroundRes, alignType, selectedPath);
                selectBackgroundItem(2131165320);
                break;
            case 2131165321:
                backgroundRes = 2130837904;
                wordsImageView.showBubble(inputWords, textColor, backgroundRes, alignType, selectedPath);
                selectBackgroundItem(2131165322);
                break;
            case 2131165323:
                backgroundRes = 2130837905;
                wordsImageView.showBubble(inputWords, textColor, backgroundRes, alignType, selectedPath);
                selectBackgroundItem(2131165324);
                break;
            case 2131165325:
                backgroundRes = 2130837906;
                wordsImageView.showBubble(inputWords, textColor, backgroundRes, alignType, selectedPath);
                selectBackgroundItem(2131165326);
                break;
            case 2131165327:
                backgroundRes = 2130837907;
                wordsImageView.showBubble(inputWords, textColor, backgroundRes, alignType, selectedPath);
                selectBackgroundItem(2131165328);
                break;
            case 2131165329:
                backgroundRes = 2130837908;
                wordsImageView.showBubble(inputWords, textColor, backgroundRes, alignType, selectedPath);
                selectBackgroundItem(2131165330);
                break;
            case 2131165331:
                backgroundRes = 2130837897;
                wordsImageView.showBubble(inputWords, textColor, backgroundRes, alignType, selectedPath);
                selectBackgroundItem(2131165332);
                break;
            case 2131165333:
                backgroundRes = 2130837898;
                wordsImageView.showBubble(inputWords, textColor, backgroundRes, alignType, selectedPath);
                selectBackgroundItem(2131165334);
                break;
            case 2131165335:
                backgroundRes = 2130837899;
                wordsImageView.showBubble(inputWords, textColor, backgroundRes, alignType, selectedPath);
                selectBackgroundItem(2131165336);
                break;
            case 2131165337:
                backgroundRes = 2130837900;
                wordsImageView.showBubble(inputWords, textColor, backgroundRes, alignType, selectedPath);
                selectBackgroundItem(2131165338);
                break;
            // Locks the input tab before opening the screen. resetPanels then hides every panel
            // and unchecks all four tabs, after which input alone is checked.
            case 2131165410:
                inputRadio.setClickable(false);
                resetPanels();
                inputRadio.setChecked(true);
                openInputWords();
                break;
            // The style, color and history tabs each check only themselves and show exactly one of
            // the three panels that resetPanels hides.
            case 2131165412:
                inputRadio.setChecked(false);
                styleRadio.setChecked(true);
                colorRadio.setChecked(false);
                historyRadio.setChecked(false);

                findViewById(2131165339).setVisibility(View.GONE);
                findViewById(2131165310).setVisibility(View.VISIBLE);
                findViewById(2131165407).setVisibility(View.GONE);
                break;
            case 2131165413:
                inputRadio.setChecked(false);
                styleRadio.setChecked(false);
                colorRadio.setChecked(true);
                historyRadio.setChecked(false);

                findViewById(2131165310).setVisibility(View.GONE);
                findViewById(2131165339).setVisibility(View.VISIBLE);
                findViewById(2131165407).setVisibility(View.GONE);
                break;
            case 2131165411:
                inputRadio.setChecked(false);
                styleRadio.setChecked(false);
                colorRadio.setChecked(false);
                historyRadio.setChecked(true);

                // The strip is rebuilt on every visit, so font files added since the last visit
                // appear and the current choice is marked again.
                loadHistoryFiles();
                findViewById(2131165310).setVisibility(View.GONE);
                findViewById(2131165339).setVisibility(View.GONE);
                findViewById(2131165407).setVisibility(View.VISIBLE);
                break;
            case 2131165299:
                // All six controls are disabled before any work, so a second tap or a tab switch
                // cannot act during the save; each early exit below re-enables them through
                // enableControls.
                backButton.setClickable(false);
                saveButton.setClickable(false);
                inputRadio.setClickable(false);
                styleRadio.setClickable(false);
                colorRadio.setClickable(false);
                historyRadio.setClickable(false);
                // The output bitmap is the current picture with the words drawn on it, at its own size.
                Bitmap targetBitmap = wordsImageView.renderBitmap(BitmapUtils.getCurrentBitmap());
                if (!FileUtils.isSdCardAvailable())
                {
                    // With no storage card, every control disabled above is re-enabled and the
                    // screen stays open. A failed write below does the same; a successful save
                    // finishes.
                    Toast.makeText(this, "\u5b58\u50a8\u5361\u5df2\u62d4\u51fa\uff0c\u529f\u80fd\u4e0d\u80fd\u4f7f\u7528\uff01", Toast.LENGTH_SHORT).show();
                    enableControls();
                    return;
                }
                // The name handed to PathUtils.createImagePath is the current time in milliseconds
                // followed by "_jpg".
                String path = PathUtils.createImagePath((System.currentTimeMillis() + "_jpg"));
                try {
                    FileOutputStream fos = new FileOutputStream(path);
                    // Quality 100 is the top JPEG setting. compress reports failure by returning
                    // false, so the throw below sends that case to the same catch as a stream
                    // error, which leaves the screen open with its controls enabled.
                    boolean written = targetBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();
                    if (!written)
                    {
                        throw new IOException();
                    }
                } catch (Exception e) {
                    enableControls();
                    return;
                }
                // The picture is registered with BitmapUtils only after its file is written; the
                // returned index goes back as "curIndex" with -1 (RESULT_OK) for the caller to
                // read.
                int curIndex = BitmapUtils.addImage(path, targetBitmap);

                Intent intent = new Intent();
                intent.putExtra("curIndex", curIndex);
                setResult(-1, intent);
                finish();
                break;
            // Finishing without setResult hands the caller the default cancelled result.
            case 2131165309:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Any return makes the input tab clickable again. A result other than -1 (RESULT_OK) unchecks
     * all four tabs and leaves every field as it was, so cancelling the input screen keeps the
     * previous words.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        inputRadio.setClickable(true);
        if (-1 != resultCode)
        {
            inputRadio.setChecked(false);
            styleRadio.setChecked(false);
            colorRadio.setChecked(false);
            historyRadio.setChecked(false);
            return;
        }

        switch (requestCode)
        {
            case 6:
                // Request 6 is the input screen: its words and alignment replace the fields, and
                // the bubble is redrawn.
                inputWords = data.getStringExtra("input_words");
                alignType = data.getIntExtra("align_type", 1);
                wordsImageView.showBubble(inputWords, textColor, backgroundRes, alignType, selectedPath);
                // The first accepted words give the four tabs their active look and attach
                // listeners to style, color and history; later returns repeat the same settings to
                // no further effect.
                inputRadio.setBackgroundResource(2130837643);
                styleRadio.setBackgroundResource(2130837613);
                styleRadio.setOnClickListener(this);
                colorRadio.setBackgroundResource(2130837625);
                colorRadio.setOnClickListener(this);
                historyRadio.setBackgroundResource(2130837864);
                historyRadio.setOnClickListener(this);
                inputRadio.setChecked(false);
                break;

            // Request 7 comes from the strip's trailing item; reloading lists any font files the
            // download screen has added.
            case 7:
                loadHistoryFiles();
                break;
        }
    }

    /**
     * Passes the current words and alignment so the input screen opens with them; its result
     * arrives in onActivityResult as request 6. Both the load task and the input tab call this.
     */
    final void openInputWords() {
        Intent intent = new Intent();
        intent.setClass(DealWordsActivity.this, DealInputWordsActivity.class);
        intent.putExtra("input_words", inputWords);
        intent.putExtra("align_type", alignType);
        startActivityForResult(intent, 6);
    }

    /**
     * Rebuilds the typeface strip in three parts: a leading default item with a null tag, one item
     * per file in PathUtils.FONT_DIR sorted newest first, and a trailing item that opens the
     * download screen. The directory is created when missing, and a null listing counts as empty,
     * which leaves just the leading and trailing items.
     */
    private void loadHistoryFiles() {
        File file = new File(PathUtils.FONT_DIR);
        if (!file.exists())
        {
            file.mkdirs();
        }
        File[] files = file.listFiles();
        if (files == null)
        {
            files = new File[0];
        }
        // 按修改时间从新到旧排序
        for (int i = 0; i < files.length - 1; i++)
        {
            for (int j = 0; j < files.length - i - 1; j++)
            {
                if (files[j].lastModified() < files[j + 1].lastModified())
                {
                    File temp = files[j];
                    files[j] = files[j + 1];
                    files[j + 1] = temp;
                }
            }
        }
        // Clearing both the map and the layout stops repeated loads, from the history tab and from
        // request 7, from duplicating items.
        thumbViews.clear();
        LinearLayout panelFace = (LinearLayout) findViewById(2131165408);
        panelFace.removeAllViews();
        // One LayoutParams object is given to every item in the strip.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        params.leftMargin = 15;
        params.topMargin = DensityUtil.getItemMargin(this);
        params.bottomMargin = DensityUtil.getItemMargin(this);
        params.rightMargin = 0;
        // The leading item stands for no font file: its tag is null, it starts out marked, and a
        // click on it selects null.
        View view = getLayoutInflater().inflate(R.layout.words_history_item, null);
        view.setBackgroundResource(2130837895);
        view.setOnClickListener(new FeedbackRowClickListener(this));
        view.findViewById(2131165547).setBackgroundResource(2130837948);
        view.setTag(null);
        view.setLayoutParams(params);
        panelFace.addView(view);
        thumbViews.put(thumbViews.size(), view);
        for (int i = 0; i < files.length; i++)
        {
            view = getLayoutInflater().inflate(R.layout.words_history_item, null);
            // A file whose bare name matches an entry of BitmapUtils.FACE_PATHS takes the FACE_RES
            // entry at the same index as its background, so FACE_RES must reach at least as far as
            // FACE_PATHS. A file that matches none keeps the item's layout look.
            for (int j = 0; j < BitmapUtils.FACE_PATHS.length; j++)
            {
                if (FileUtils.getFileName(files[i].getAbsolutePath()).equals(FileUtils.getFileName(BitmapUtils.FACE_PATHS[j])))
                {
                    view.setBackgroundResource(BitmapUtils.FACE_RES[j]);
                    break;
                }
            }
            view.setOnClickListener(new ShareRowClickListener(this));
            // The absolute path tagged here is what selectHistory receives and what
            // highlightHistoryItem compares with equals.
            view.setTag(files[i].getAbsolutePath());
            view.setLayoutParams(params);
            panelFace.addView(view);
            thumbViews.put(thumbViews.size(), view);
        }
        // The trailing item has no tag and is not added to thumbViews, so it is never marked.
        view = getLayoutInflater().inflate(R.layout.words_history_item, null);
        view.setBackgroundResource(2130837861);
        view.setOnClickListener(new CacheRowClickListener(this));
        params.rightMargin = 15;
        view.setLayoutParams(params);
        panelFace.addView(view);
        // Marks the current choice on the fresh items. If selectedPath names a file that is no
        // longer listed, no item ends up marked, because the leading item's mark is cleared as
        // well.
        highlightHistoryItem(selectedPath);
    }

    /**
     * With a null path, only items whose tag is null are marked, which is the leading item. With a
     * path, only the item whose tag equals it is marked. Every other item in thumbViews is
     * cleared, so at most one item carries the mark.
     */
    private void highlightHistoryItem(String path) {
        View view;
        String resPath;
        for (int i = 0; i < thumbViews.size(); i++)
        {
            view = (View) thumbViews.get(i);
            // The cast needs every tag in thumbViews to be a String or null, which holds for the
            // items that loadHistoryFiles puts there.
            resPath = (String) ((view.getTag() == null) ? null : view.getTag());
            if (path == null)
            {
                if (resPath == null)
                {
                    view.findViewById(2131165547).setBackgroundResource(2130837948);
                } else
                {
                    view.findViewById(2131165547).setBackgroundDrawable(null);
                }
            } else
            {
                if ((resPath != null) && path.equals(resPath))
                {
                    view.findViewById(2131165547).setBackgroundResource(2130837948);
                } else
                {
                    view.findViewById(2131165547).setBackgroundDrawable(null);
                }
            }
        }
    }

    /**
     * Hides the three option panels and unchecks all four tabs; the input tab calls it before
     * opening the input screen.
     */
    public final void resetPanels() {
        findViewById(2131165339).setVisibility(View.GONE);
        findViewById(2131165310).setVisibility(View.GONE);
        findViewById(2131165407).setVisibility(View.GONE);
        inputRadio.setChecked(false);
        styleRadio.setChecked(false);
        colorRadio.setChecked(false);
        historyRadio.setChecked(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // StatService and MobclickAgent are told of each pause here and of each resume in
        // onResume, so these calls stay paired.
        StatService.onPause(this);
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatService.onResume(this);
        MobclickAgent.onResume(this);
    }

    /** The first load: shows the current image under the words, then opens the input screen. */
    private static class ClearRowClickListener extends AsyncTask<Void, Void, Bitmap> {
        private final DealWordsActivity activity;

        ClearRowClickListener(DealWordsActivity activity, byte unused) {
            this.activity = activity;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Runs off the main thread, and the returned picture may be null.
            return BitmapUtils.getCurrentBitmap();
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // On null, the drawable set in onCreate stays in place.
            if (bitmap != null)
                activity.wordsImageView.setBitmap(bitmap);
            activity.wordsImageView.invalidate();
            // onPostExecute runs on the main thread, where the tab can be checked and the input
            // screen started.
            activity.inputRadio.setChecked(true);
            activity.openInputWords();
        }
    }

    /** The leading item of the typeface strip: the default typeface. */
    static class FeedbackRowClickListener implements OnClickListener {
        private final DealWordsActivity activity;

        FeedbackRowClickListener(DealWordsActivity activity) {
            this.activity = activity;
        }

        public void onClick(View v) {
            // Null selects the default typeface and marks the leading item.
            activity.selectHistory(null);
        }
    }

    /** A downloaded typeface: its tag is the font file's path. */
    static class ShareRowClickListener implements OnClickListener {
        private final DealWordsActivity activity;

        ShareRowClickListener(DealWordsActivity activity) {
            this.activity = activity;
        }

        public void onClick(View v) {
            // The tag set in loadHistoryFiles is an absolute font-file path.
            activity.selectHistory((String) v.getTag());
        }
    }

    /** The trailing item: more typefaces to download (request 7 lists them in the strip on return). */
    static class CacheRowClickListener implements OnClickListener {
        private final DealWordsActivity activity;

        CacheRowClickListener(DealWordsActivity activity) {
            this.activity = activity;
        }

        public void onClick(View v) {
            // The result comes back as request 7, which reloads the strip.
            activity.startActivityForResult(new Intent(activity, TypefaceDownloadActivity.class), 7);
        }
    }

    /**
     * Stores the choice, redraws the bubble with all five fields and then moves the mark; because
     * selectedPath is shared, later strip rebuilds mark it again.
     */
    final void selectHistory(String path) {
        selectedPath = path;
        wordsImageView.showBubble(inputWords, textColor, backgroundRes, alignType, selectedPath);
        highlightHistoryItem(selectedPath);
    }

    /** Makes the controls that a save disables clickable again, for a save that leaves the screen open. */
    private void enableControls()
    {
        backButton.setClickable(true);
        saveButton.setClickable(true);
        inputRadio.setClickable(true);
        styleRadio.setClickable(true);
        colorRadio.setClickable(true);
        historyRadio.setClickable(true);
    }
}
