package com.evdedex;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoEditorCanvasActivity extends AppCompatActivity {


    private FrameLayout masterVideoRootLayout;
    private TextureView videoRendererTextureView;
    private FrameLayout textPlaneLayout;
    private ImageButton menuSandwichTriggerButton;


    private MediaPlayer videoPlaybackEngine = null;
    private LinearLayout floatingTextActionBar = null;

    private final CopyOnWriteArrayList<View> textElementList = new CopyOnWriteArrayList<>();
    private CustomKeyboardManager inCanvasCustomKeyboard = null;

    private float currentBrightnessLevel = 0.0f;
    private float currentContrastLevel = 1.0f;
    private int selectedFilterStyleId = 0;

    private int customBlurIntensityRadius = 8;
    private int customPixelateBlockDimension = 8;

    private boolean isPlaybackEngineReady = false;
    private long previousTouchDragTime = 0;

    /**
     * COMPOSES AND APPLIES A MASTER COLOR MATRIX STACK TO THE VIDEO SURFACE IN REAL-TIME
     * BIG O COMPLEXITY: O(1)
     */

    private void refreshLiveColorFilters() {
        if (videoRendererTextureView == null) {
            return;
        }

        ColorMatrix master = ImageFilterEngine.createMasterColorMatrix(
                selectedFilterStyleId, currentBrightnessLevel, currentContrastLevel, 0.0f, 1.0f
        );


        // Runs only for style id 10 with a block size above 2. It scales R, G and B by 1/(block ×
        // 0.45) and leaves alpha alone. For the default block of 8 that is 1/3.6 ≈ 0.278 per
        // channel.
        if (selectedFilterStyleId == 10 && customPixelateBlockDimension > 2) {
            float downFactor = 1.0f / (customPixelateBlockDimension * 0.45f);
            float[] fs = {
                    downFactor, 0, 0, 0, 0,
                    0, downFactor, 0, 0, 0,
                    0, 0, downFactor, 0, 0,
                    0, 0, 0, 1, 0
            };

            ColorMatrix pixMatrix = new ColorMatrix(fs);
            // postConcat applies this scaling after the master matrix, so it acts on the already
            // filtered colour rather than on the source pixels.
            master.postConcat(pixMatrix);
        }


        // Runs only for style id 16 with a radius above 1. For radius 8, each channel is
        // multiplied by 1 − 8 × 0.015 = 0.88 and then 12 is added. The offset is in 0–255 colour
        // units.
        if (selectedFilterStyleId == 16 && customBlurIntensityRadius > 1) {

            // From a radius of about 67 upward this factor reaches zero or goes negative. The
            // colour then depends on the offset alone.
            float blurSoft = 1.0f - (customBlurIntensityRadius * 0.015f);
            float[] fs = {
                    blurSoft, 0, 0, 0, customBlurIntensityRadius * 1.5f,
                    0, blurSoft, 0, 0, customBlurIntensityRadius * 1.5f,
                    0, 0, blurSoft, 0, customBlurIntensityRadius * 1.5f,
                    0, 0, 0, 1, 0
            };
            ColorMatrix blurMatrix = new ColorMatrix(fs);
            master.postConcat(blurMatrix);
        }

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(master));
        // Installing the filter as the paint of a hardware layer makes every frame drawn by the
        // TextureView pass through the combined matrix. A new Paint is built on each call, so the
        // last call always wins.
        videoRendererTextureView.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
    }

    /**
     * DISPLAYS THE IN-CANVAS TEXT ACTION BAR AND ACTIVATES EDITING MODE
     * BIG O COMPLEXITY: O(1)
     */

    private void startTextEditingMode(FrameLayout textBoxHolder, StatusCanvasDialogHelper.StoryHighlightEditText inputEditor, int[] currentTextBgColor) {
        float density = getResources().getDisplayMetrics().density;

        menuSandwichTriggerButton.setVisibility(View.GONE);

        // Playback is paused while text is edited. Errors from the player are swallowed so that
        // editing still opens.
        if (isPlaybackEngineReady && videoPlaybackEngine != null && videoPlaybackEngine.isPlaying()) {
            try {
                videoPlaybackEngine.pause();
            } catch (Throwable ignored) {
            }
        }

        // Any bar left from an earlier edit is removed first, so at most one action bar is ever
        // attached.
        if (floatingTextActionBar != null && floatingTextActionBar.getParent() != null) {
            ((ViewGroup) floatingTextActionBar.getParent()).removeView(floatingTextActionBar);
            floatingTextActionBar = null;
        }


        LinearLayout textBar = new LinearLayout(this);
        textBar.setOrientation(LinearLayout.HORIZONTAL);
        textBar.setGravity(Gravity.CENTER_VERTICAL);
        textBar.setPadding((int) (10 * density), (int) (8 * density), (int) (10 * density), (int) (8 * density));
        textBar.setBackground(AppPanels.getFlatGlass(this, true));

        FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(-2, -2);
        barParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        barParams.topMargin = (int) (14 * density);
        textBar.setLayoutParams(barParams);

        int iconBtnDim = (int) (38 * density);
        int padBtn = (int) (7.5f * density);

        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(iconBtnDim, iconBtnDim);
        btnParams.setMargins((int) (3.5f * density), 0, (int) (3.5f * density), 0);


        // Alignment states are 0 = left, 1 = centre and 2 = right. The starting state is read from
        // the editor's horizontal gravity, so the icon matches the current layout.
        final int[] currentAlignmentState = {1};
        int currentGravity = inputEditor.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (currentGravity == Gravity.START || currentGravity == Gravity.LEFT) {
            currentAlignmentState[0] = 0;
        } else if (currentGravity == Gravity.END || currentGravity == Gravity.RIGHT) {
            currentAlignmentState[0] = 2;
        } else {
            currentAlignmentState[0] = 1;
        }

        ImageButton btnAlignCycle = new ImageButton(this);
        btnAlignCycle.setImageDrawable(MediaEditingIcons.getTextAlignCycleVectorDrawable(this, Color.WHITE, currentAlignmentState[0]));
        btnAlignCycle.setBackground(ThemeHelper.get3DBlueCircleDrawable(this, true));
        btnAlignCycle.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnAlignCycle.setPadding(padBtn, padBtn, padBtn, padBtn);
        btnAlignCycle.setLayoutParams(btnParams);
        btnAlignCycle.setOnClickListener(v -> {
            currentAlignmentState[0] = (currentAlignmentState[0] + 1) % 3;
            if (currentAlignmentState[0] == 0) {
                inputEditor.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                inputEditor.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            } else if (currentAlignmentState[0] == 1) {
                inputEditor.setGravity(Gravity.CENTER);
                inputEditor.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            } else {
                inputEditor.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                inputEditor.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            }
            btnAlignCycle.setImageDrawable(MediaEditingIcons.getTextAlignCycleVectorDrawable(this, Color.WHITE, currentAlignmentState[0]));
            inputEditor.requestLayout();
            inputEditor.invalidate();
        });
        textBar.addView(btnAlignCycle);

        ImageButton btnTextBg = new ImageButton(this);
        btnTextBg.setImageDrawable(MediaEditingIcons.getTextBackgroundVectorDrawable(this, Color.WHITE));
        btnTextBg.setBackground(ThemeHelper.get3DBlueCircleDrawable(this, true));
        btnTextBg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnTextBg.setPadding(padBtn, padBtn, padBtn, padBtn);
        btnTextBg.setLayoutParams(btnParams);
        btnTextBg.setOnClickListener(v -> {
            int[] bgPresets = {
                    Color.TRANSPARENT,
                    Color.parseColor("#FF000000"),
                    Color.parseColor("#FFFFFFFF"),
                    Color.parseColor("#FFEF4444"),
                    Color.parseColor("#FF10B981"),
                    Color.parseColor("#FF0070F3"),
                    Color.parseColor("#FF8B5CF6")
            };
            int nextIdx = 0;
            // Steps to the preset after the current colour, wrapping from the last back to
            // transparent. A colour that is not a preset, such as one set through the long-press
            // picker, leaves nextIdx at 0 and resets to transparent.
            for (int i = 0; i < bgPresets.length; i++) {
                if (bgPresets[i] == currentTextBgColor[0]) {
                    nextIdx = (i + 1) % bgPresets.length;
                    break;
                }
            }
            currentTextBgColor[0] = bgPresets[nextIdx];


            // A white highlight forces black text so it stays readable. Leaving white restores
            // white text only if the text is still black, so other colours chosen in the format
            // dialog are kept.
            if (currentTextBgColor[0] == Color.parseColor("#FFFFFFFF")) {
                inputEditor.setTextColor(Color.BLACK);
            } else if (inputEditor.getCurrentTextColor() == Color.BLACK) {
                inputEditor.setTextColor(Color.WHITE);
            }

            inputEditor.setStoryHighlightColor(currentTextBgColor[0]);
        });
        btnTextBg.setOnLongClickListener(v -> {
            StatusCanvasDialogHelper.showRGBColorPickerDialog(this, "Pick Text Background Color", color -> {
                // Alpha is forced to 255, so a half-transparent pick becomes fully opaque. Only
                // exact Color.TRANSPARENT keeps the highlight see-through.
                int solidColor = color != Color.TRANSPARENT ? Color.rgb(Color.red(color), Color.green(color), Color.blue(color)) : Color.TRANSPARENT;
                currentTextBgColor[0] = solidColor;
                inputEditor.setStoryHighlightColor(solidColor);
            });
            return true;
        });
        textBar.addView(btnTextBg);

        ImageButton btnFormat = new ImageButton(this);
        Drawable sandwichIcon = null;
        try {
            sandwichIcon = AppCompatResources.getDrawable(this, R.drawable.ic_sandwich);
        } catch (Throwable ignored) {
        }
        if (sandwichIcon != null) {
            btnFormat.setImageDrawable(sandwichIcon);
        } else {
            btnFormat.setImageResource(R.drawable.ic_sandwich);
        }
        btnFormat.setBackground(ThemeHelper.get3DBlueCircleDrawable(this, true));
        btnFormat.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnFormat.setPadding(padBtn, padBtn, padBtn, padBtn);
        btnFormat.setLayoutParams(btnParams);
        btnFormat.setOnClickListener(v -> StatusCanvasDialogHelper.showTextFormatCustomDialog(this, inputEditor, null));
        textBar.addView(btnFormat);

        ImageButton btnCancel = new ImageButton(this);
        btnCancel.setImageDrawable(MediaEditingIcons.getActionCloseVectorDrawable(this, Color.WHITE));
        btnCancel.setBackground(ContactPanelManager.get3DRedCircleDrawable(this));
        btnCancel.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnCancel.setPadding(padBtn, padBtn, padBtn, padBtn);
        btnCancel.setLayoutParams(btnParams);
        btnCancel.setOnClickListener(v -> stopTextEditingMode(false, textBoxHolder));
        textBar.addView(btnCancel);

        ImageButton btnDone = new ImageButton(this);
        btnDone.setImageDrawable(MediaEditingIcons.getActionCheckVectorDrawable(this, Color.WHITE));
        btnDone.setBackground(ContactPanelManager.get3DGreenCircleDrawable(this));
        btnDone.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        btnDone.setPadding(padBtn, padBtn, padBtn, padBtn);
        btnDone.setLayoutParams(btnParams);
        btnDone.setOnClickListener(v -> stopTextEditingMode(true, textBoxHolder));
        textBar.addView(btnDone);

        floatingTextActionBar = textBar;
        masterVideoRootLayout.addView(textBar);
        textBar.bringToFront();

        inputEditor.setEditingActive(true);
        inputEditor.requestFocus();

        if (inCanvasCustomKeyboard != null) {
            inCanvasCustomKeyboard.showKeyboard();
        }
    }

    /**
     * EXITS TEXT EDITING MODE, HIDES THE KEYBOARD, AND CLEANS UP EMPTY ENTRIES
     * BIG O COMPLEXITY: O(1)
     */

    private void stopTextEditingMode(boolean commit, FrameLayout textBoxHolder) {
        if (inCanvasCustomKeyboard != null) {
            inCanvasCustomKeyboard.hideKeyboard();
        }

        if (textBoxHolder != null) {
            // The editor is found by the tag set in spawnDraggableText. If that tag changes, this
            // lookup finds nothing and the box is left in editing state.
            View etView = textBoxHolder.findViewWithTag("tag_edittext");
            if (etView instanceof StatusCanvasDialogHelper.StoryHighlightEditText) {
                StatusCanvasDialogHelper.StoryHighlightEditText et = (StatusCanvasDialogHelper.StoryHighlightEditText) etView;
                et.setEditingActive(false);
                et.clearFocus();

                // Cancel deletes the box only when its text is blank or whitespace. Done keeps the
                // box even when it is empty.
                if (!commit) {
                    if (et.getText().toString().trim().isEmpty()) {
                        if (textPlaneLayout != null) textPlaneLayout.removeView(textBoxHolder);
                        textElementList.remove(textBoxHolder);
                    }
                }
            }
        }

        if (floatingTextActionBar != null && floatingTextActionBar.getParent() != null) {
            ((ViewGroup) floatingTextActionBar.getParent()).removeView(floatingTextActionBar);
            floatingTextActionBar = null;
        }

        menuSandwichTriggerButton.setVisibility(View.VISIBLE);

        // Playback resumes whenever the engine is ready and not playing, even if it was already
        // paused before editing began.
        if (isPlaybackEngineReady && videoPlaybackEngine != null && !videoPlaybackEngine.isPlaying()) {
            try {
                videoPlaybackEngine.start();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * CREATES AND ADDS A NEW WYSIWYG TEXT HIGHLIGHTER OVERLAY CONTAINER TO THE CANVAS
     * BIG O COMPLEXITY: O(1)
     */

    private void spawnDraggableText() {
        if (textPlaneLayout == null) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();

        FrameLayout textBoxContainer = new FrameLayout(this);
        textBoxContainer.setBackground(null);
        textBoxContainer.setClipChildren(false);
        textBoxContainer.setClipToPadding(false);

        final int[] currentTextBgColor = {Color.TRANSPARENT};

        StatusCanvasDialogHelper.StoryHighlightEditText inputEditor = new StatusCanvasDialogHelper.StoryHighlightEditText(this);

        inputEditor.setTag("tag_edittext");
        inputEditor.setHint("Type text...");
        inputEditor.setTextColor(Color.WHITE);
        inputEditor.setTextSize(22f);
        inputEditor.setSingleLine(false);
        inputEditor.setMaxLines(8);
        inputEditor.setGravity(Gravity.CENTER);
        inputEditor.setStoryHighlightColor(currentTextBgColor[0]);
        inputEditor.setPadding(
                (int) (12 * density),
                (int) (8 * density),
                (int) (12 * density),
                (int) (8 * density));

        // The system keyboard is turned off before the in-canvas keyboard attaches, so only one
        // keyboard appears for this field.
        CustomKeyboardManager.disableSystemKeyboard(inputEditor);

        if (inCanvasCustomKeyboard != null) {
            inCanvasCustomKeyboard.attachToEditText(inputEditor, false, false);
        }

        FrameLayout.LayoutParams inputParams = new FrameLayout.LayoutParams(-2, -2);
        inputParams.gravity = Gravity.CENTER;
        inputEditor.setLayoutParams(inputParams);

        textBoxContainer.addView(inputEditor);

        FrameLayout.LayoutParams initialBoxParams = new FrameLayout.LayoutParams(-2, -2);
        initialBoxParams.gravity = Gravity.CENTER;

        textBoxContainer.setLayoutParams(initialBoxParams);

        final float[] initialFingerAngleDeg = {0.0f};
        final boolean[] isMultiTouchRotating = {false};
        final boolean[] isTextDragging = {false};
        final float[] touchDownX = {0.0f};
        final float[] touchDownY = {0.0f};
        final long[] touchDownTimeMs = {0};


        final ScaleGestureDetector textScaleDetector = new ScaleGestureDetector(this, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                textBoxContainer.setPivotX(textBoxContainer.getWidth() / 2.0f);
                textBoxContainer.setPivotY(textBoxContainer.getHeight() / 2.0f);
                // Scale is clamped to 0.4–3.5. For example, a scale of 3.0 with a factor of 1.5
                // gives 3.5, not 4.5. X and Y are set together, so the box never distorts.
                float targetScale = Math.max(0.4f, Math.min(3.5f, textBoxContainer.getScaleX() * factor));
                textBoxContainer.setScaleX(targetScale);
                textBoxContainer.setScaleY(targetScale);
                return true;
            }
        });


        textBoxContainer.setOnTouchListener(new View.OnTouchListener() {
            private float dX;
            private float dY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The scale detector is fed every event before the switch, so pinch scaling runs
                // alongside rotation and dragging.
                textScaleDetector.onTouchEvent(event);
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // dX and dY hold the offset from the finger to the box corner. Later moves
                        // set X to raw + dX, so the box keeps the grip point under the finger.
                        dX = textBoxContainer.getX() - event.getRawX();
                        dY = textBoxContainer.getY() - event.getRawY();
                        touchDownX[0] = event.getRawX();
                        touchDownY[0] = event.getRawY();
                        touchDownTimeMs[0] = System.currentTimeMillis();
                        isTextDragging[0] = false;
                        isMultiTouchRotating[0] = false;

                        // The pivot is reset to the centre on each touch because the box size
                        // changes as text is typed. Scaling and rotation then stay centred on the
                        // current size.
                        textBoxContainer.setPivotX(textBoxContainer.getWidth() / 2.0f);
                        textBoxContainer.setPivotY(textBoxContainer.getHeight() / 2.0f);
                        break;

                    case MotionEvent.ACTION_POINTER_DOWN:
                        // Rotation only starts when exactly two fingers are down. A third finger
                        // does not reset the reference angle.
                        if (event.getPointerCount() == 2) {
                            isMultiTouchRotating[0] = true;
                            isTextDragging[0] = false;

                            textBoxContainer.setPivotX(textBoxContainer.getWidth() / 2.0f);
                            textBoxContainer.setPivotY(textBoxContainer.getHeight() / 2.0f);

                            double deltaX = event.getX(0) - event.getX(1);
                            double deltaY = event.getY(0) - event.getY(1);
                            initialFingerAngleDeg[0] = (float) Math.toDegrees(Math.atan2(deltaY, deltaX));
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (event.getPointerCount() == 2) {
                            double deltaX = event.getX(0) - event.getX(1);
                            double deltaY = event.getY(0) - event.getY(1);
                            float calculatedAngle = (float) Math.toDegrees(Math.atan2(deltaY, deltaX));

                            float difference = calculatedAngle - initialFingerAngleDeg[0];
                            // The angle change since the last move is added to the current
                            // rotation, so rotation is relative and does not snap to the finger
                            // angle. The modulo keeps the value within (−360, 360).
                            textBoxContainer.setRotation((textBoxContainer.getRotation() + difference) % 360f);
                            initialFingerAngleDeg[0] = calculatedAngle;
                        } else if (event.getPointerCount() == 1) {
                            if (!isMultiTouchRotating[0]) {
                                float moveDistance = (float) Math.hypot(event.getRawX() - touchDownX[0], event.getRawY() - touchDownY[0]);
                                if (moveDistance > touchSlop) {
                                    if (!isTextDragging[0]) {
                                        isTextDragging[0] = true;
                                        textBoxContainer.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

                                        // Starting a drag hides the in-canvas keyboard. It only
                                        // reappears when a tap reopens editing.
                                        if (inCanvasCustomKeyboard != null) {
                                            inCanvasCustomKeyboard.hideKeyboard();
                                        }
                                    }
                                }

                                if (isTextDragging[0]) {
                                    long now = System.currentTimeMillis();
                                    // previousTouchDragTime is a field, so every text box shares
                                    // this 16 ms gate. A move that arrives within 16 ms of the
                                    // last applied move is dropped, not queued.
                                    if (now - previousTouchDragTime >= 16) {
                                        previousTouchDragTime = now;
                                        textBoxContainer.setX(event.getRawX() + dX);
                                        textBoxContainer.setY(event.getRawY() + dY);
                                    }
                                }
                            }
                        }
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        int liftedIdx = event.getActionIndex();
                        int remainingIdx = liftedIdx == 0 ? 1 : 0;
                        // Rebases the drag on the finger that stays down. getRawX() is taken from
                        // pointer 0, and the local x difference between pointers is added to it.
                        // This keeps the box from jumping when one finger of a pinch lifts.
                        float remainingRawX = event.getRawX() + (event.getX(remainingIdx) - event.getX(0));
                        float remainingRawY = event.getRawY() + (event.getY(remainingIdx) - event.getY(0));

                        dX = textBoxContainer.getX() - remainingRawX;
                        dY = textBoxContainer.getY() - remainingRawY;
                        // Clearing the flag here lets the remaining finger continue a one-finger
                        // drag without a new ACTION_DOWN. Its slop distance is still measured from
                        // the original down point.
                        isMultiTouchRotating[0] = false;
                        break;

                    case MotionEvent.ACTION_UP:
                        if (!isTextDragging[0] && !isMultiTouchRotating[0]) {
                            float dist = (float) Math.hypot(event.getRawX() - touchDownX[0], event.getRawY() - touchDownY[0]);
                            long elapsed = System.currentTimeMillis() - touchDownTimeMs[0];
                            // Only a short tap opens the editor: less than one touch slop of
                            // travel and at most 400 ms between down and up. A drag or a rotation
                            // never opens it.
                            if (dist < touchSlop && elapsed <= 400) {
                                startTextEditingMode(textBoxContainer, inputEditor, currentTextBgColor);
                            }
                        }
                        isMultiTouchRotating[0] = false;
                        isTextDragging[0] = false;
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        isMultiTouchRotating[0] = false;
                        isTextDragging[0] = false;
                        break;
                }
                // Returning true for every event keeps this container receiving the rest of each
                // gesture.
                return true;
            }
        });

        // The box is added to both the view tree and textElementList. The cancel path removes it
        // from both.
        textPlaneLayout.addView(textBoxContainer);
        textElementList.add(textBoxContainer);

        // A new box opens straight into editing mode with a transparent highlight.
        startTextEditingMode(textBoxContainer, inputEditor, currentTextBgColor);
    }

}
