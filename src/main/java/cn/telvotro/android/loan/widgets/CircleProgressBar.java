/*
 * Draws a circular progress ring made of a flat track arc, a gradient progress arc and a centred
 * value, with an optional fixed label above the value. setProgress stores the target in
 * currentProgress, and onDraw then eases displayProgress toward it, redrawing itself each frame
 * until the two match. AnimationRunnable works separately on the shared main-thread handler: every
 * DELAY_MILLIS it adds SWEEP_INC degrees to angleStep, which rotates the start of the progress
 * arc, and it stops and notifies the listener once currentProgress reaches maxValue. onLayout
 * sizes the arcs from the smaller side and applies any colour scheme, so setColorScheme must come
 * before a layout pass.
 */
package cn.telvotro.android.loan.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import cn.telvotro.android.loan.R;
import cn.telvotro.android.loan.util.AppUtils;

public class CircleProgressBar extends View {

    // 背景颜色、进度颜色、进度背景颜色、渐变颜色、单位文字颜色
    private int backgroundColor, progressColor, trackColor, shaderColor, unitTextColor;
    // 线的粗细
    private int strokeWidth;
    // 绘制参数，开始角度、划过角度
    private int startAngle, sweepAngle;

    // 进度
    private float currentProgress, displayProgress, maxValue;

    // 绘制进度条
    private Paint progressPaint;
    // 绘制进度背景
    private Paint trackPaint;
    // 绘制背景
    private Paint backgroundPaint;
    // 绘制中间文字
    private Paint textPaint, unitPaint;

    // 进度圆弧、背景圆弧、边界的矩形
    private RectF progressRect, trackRect, boundsRect;
    // 整个View的区域
    private int viewSize;

    // 渐变色
    private int[] colorScheme;
    // 动画任务
    private AnimationRunnable animRunnable;
    // 进度完成监听
    private LoadingCompleteListener loadingCallback;
    // 主线程Handler
    private static Handler uiHandler = new Handler(Looper.getMainLooper());
    // 是否需要出现动画
    private boolean needAnim;
    /**
     * 旋转动画的角度偏移
     */
    private int angleStep;
    /**
     * Kept for readAttributes, which runs before the view is fully set up.
     */
    private Context context;
    private boolean extraFlag;
    /**
     * Turns the label above the value on or off, and also gates whether the text paint gets the
     * gradient.
     */
    private boolean needShowText;
    /**
     * Appended after the formatted value, including the "0.00" case; it is never null after
     * readAttributes.
     */
    private String unitText;
    /**
     * Delay between rotation frames in milliseconds, which is about 83 frames per second.
     */
    private static final int DELAY_MILLIS = 12;
    /**
     * Degrees added per frame, so a full turn takes 180 frames, about 2.16 s at 12 ms each, not
     * counting handler lag.
     */
    private static final int SWEEP_INC = 2;

    /**
     * Used when the view is inflated from XML. The defaults are set first so readAttributes can
     * fall back to them, and initAll runs last so the paints use the final attribute values.
     */
    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxValue = 100F;
        backgroundColor = Color.parseColor("#ffeeeaff");
        trackColor = Color.parseColor("#7df5f5f5");
        progressColor = Color.parseColor("#0dfb7d");
        unitTextColor = Color.parseColor("#708196");
        strokeWidth = 8;
        startAngle = -90;
        sweepAngle = 360;
        needAnim = true;
        needShowText = true;
        extraFlag = false;
        unitText = "";
        angleStep = 0;

        currentProgress = 0;
        displayProgress = 0;
        this.context = context;
        readAttributes(attrs);
        initAll();
    }

    /**
     * Used when the view is built in code. No attributes are read, so shaderColor stays 0 and
     * setShader does not give the gradient to the centre text.
     */
    public CircleProgressBar(Context context) {
        super(context);
        maxValue = 100F;
        backgroundColor = Color.parseColor("#ffeeeaff");
        trackColor = Color.parseColor("#7df5f5f5");
        progressColor = Color.parseColor("#0dfb7d");
        unitTextColor = Color.parseColor("#708196");
        strokeWidth = 8;
        startAngle = -90;
        sweepAngle = 360;
        needAnim = true;
        needShowText = true;
        extraFlag = false;
        unitText = "";
        angleStep = 0;

        currentProgress = 0;
        displayProgress = 0;
        this.context = context;
        initAll();
    }

    /**
     * The value's text size is a quarter of the inner diameter. For example, a 400 px view with an
     * 8 px stroke gives (400 - 16) / 4 = 96 px.
     */
    private void drawCenterText(Canvas canvas) {
        String text = AppUtils.formatThousands(displayProgress)
                + unitText;
        // A zero value is shown as the fixed "0.00" instead of whatever formatThousands returns
        // for it.
        if (displayProgress == 0) {
            text = "0.00" + unitText;
        }
        int textSize = (viewSize - strokeWidth * 2) / 4;
        textPaint.setTextSize(textSize);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        // Height runs from the font's top to its descent, rounded up, so the whole glyph box is
        // centred.
        float textHeight = (float) Math.ceil(metrics.descent - metrics.top);
        float textWidth = textPaint.measureText(text);
        float textX = (viewSize - textWidth) / 2.0F;
        float textY = ((viewSize - textHeight) / 2.0F + textSize);
        canvas.drawText(text, textX, textY, textPaint);
        // The label sits above the value: its baseline is the value's baseline minus the label
        // height minus 1.5 times the label size (15sp, set in initTextPaints).
        if (needShowText) {
            int unitTextSize = (int) unitPaint.getTextSize();
            metrics = unitPaint.getFontMetrics();
            textHeight = (float) Math.ceil(metrics.descent - metrics.top);
            text = "可用额度(元)";
            textWidth = unitPaint.measureText(text);
            textX = (viewSize - textWidth) / 2.0F;
            textY = textY - textHeight - unitTextSize * 1.5F;
            canvas.drawText(text, textX, textY, unitPaint);
        }
    }

    /**
     * Reads the CircleProgressBar styleable by index. Each getter falls back to the default
     * already in the field.
     */
    private void readAttributes(AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.CircleProgressBar);
        backgroundColor = typedArray.getColor(0, backgroundColor);
        progressColor = typedArray.getColor(1, progressColor);
        trackColor = typedArray.getColor(2, trackColor);
        shaderColor = typedArray.getColor(3, shaderColor);
        strokeWidth = typedArray.getDimensionPixelOffset(4, strokeWidth);
        startAngle = typedArray.getInt(5, startAngle);
        sweepAngle = typedArray.getInt(9, sweepAngle);
        needShowText = typedArray.getBoolean(7, needShowText);
        extraFlag = typedArray.getBoolean(8, extraFlag);
        needAnim = typedArray.getBoolean(6, needAnim);
        unitText = typedArray.getString(10);
        unitText = (unitText == null) ? "" : unitText;
        // A partial arc turns the rotation off. For example, 270 disables it while 360 or 720
        // keeps it.
        if (sweepAngle % 360 != 0) {
            needAnim = false;
        }
        // With no shader colour given, it takes the progress colour. That equality is what lets
        // setShader also apply the gradient to the text.
        shaderColor = shaderColor == 0 ? progressColor : shaderColor;
        // The TypedArray must be recycled once reading is done.
        typedArray.recycle();
    }

    /**
     * Rebuilt on every drawSweepArc, so it always matches the current width and height.
     */
    Shader sweepShader = null;
    /**
     * Reused across draws; drawSweepArc sets it up again each time.
     */
    Paint sweepPaint = new Paint();

    /**
     * SweepGradient starts at 3 o'clock, so the matrix rotates it by -90 degrees to begin at 12
     * o'clock, where the default startAngle also points.
     */
    private void drawSweepArc(Canvas canvas) {
        sweepShader = new SweepGradient(this.getWidth() / 2, this.getHeight()
                / 2,
                new int[]{Color.parseColor("#2d8dfa"),
                        Color.parseColor("#00dece"), Color.parseColor("#2d8dfa")},
                new float[]{0, (float) 0.9, 1});

        sweepPaint.setAntiAlias(true); // 设置画笔为抗锯齿
        sweepPaint.setDither(true); // 设置画笔为防抖动
        sweepPaint.setStyle(Paint.Style.STROKE); // 设置画笔风格为空心
        sweepPaint.setStrokeCap(Paint.Cap.ROUND);
        sweepPaint.setStrokeWidth(strokeWidth); // 设置画笔的线条粗细
        sweepPaint.setShader(sweepShader);

        Matrix matrix = new Matrix();
        matrix.postRotate(-90, this.getWidth() / 2,
                this.getHeight() / 2);
        sweepShader.setLocalMatrix(matrix);
        // 划过的角度
        int curSweepAngle = 0;
        // angleStep shifts only the progress arc's start; the track stays fixed. The value keeps
        // growing and is not wrapped, because drawArc accepts any angle.
        int currentSweep = startAngle + this.angleStep;
        // A zero maximum draws the full sweep instead of dividing by zero.
        if( maxValue == 0 ){
            curSweepAngle = sweepAngle;
        }else{
            // For example, 25 of 100 over 360 degrees gives a 90-degree arc, truncated to an int.
            curSweepAngle = (int) (displayProgress / maxValue * sweepAngle);
        }
        // A colour scheme set through setColorScheme replaces the built-in sweep gradient.
        canvas.drawArc(progressRect, currentSweep, curSweepAngle, false,
                progressPaint.getShader() != null ? progressPaint : sweepPaint);
    }

    /**
     * setStrokeWidth calls this again, which replaces every paint and rect. Any gradient from
     * updateGradient is therefore lost until the next layout applies it again.
     */
    private void initAll() {
        // 初始化背景画笔
        initBackgroundPaint();
        // 初始化进度背景画笔
        initTrackPaint();
        // 初始化进度画笔
        initProgressPaint();
        // 初始化文字画笔
        initTextPaints();
        // 初始化圆弧绘制矩阵
        initRects();
        // 初始化动画任务
        initAnimation();
    }

    /**
     * Draws the full configured sweep from the unrotated startAngle, so the track does not turn
     * with the progress arc.
     */
    private void drawTrackArc(Canvas canvas) {
        canvas.drawArc(trackRect, startAngle, sweepAngle, false, trackPaint);
    }

    private void initBackgroundPaint() {
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(backgroundColor);
    }

    /**
     * A flat stroke with the default butt caps. Only the progress arc gets round caps.
     */
    private void initTrackPaint() {
        trackPaint = new Paint();
        trackPaint.setAntiAlias(true);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(trackColor);
    }

    /**
     * No colour is set, so this paint is used only once setShader gives it a gradient; until then
     * drawSweepArc uses sweepPaint. Round caps stretch each arc end by half the stroke width.
     */
    private void initProgressPaint() {
        progressPaint = new Paint();
        progressPaint.setAntiAlias(true); // 设置画笔为抗锯齿
        progressPaint.setDither(true); // 设置画笔为防抖动
        progressPaint.setStyle(Paint.Style.STROKE); // 设置画笔风格为空心
        progressPaint.setStrokeCap(Paint.Cap.ROUND); // 设置线帽为圆形
        progressPaint.setStrokeWidth(strokeWidth); // 设置画笔的线条粗细
    }

    /**
     * The value text is white unless setShader gives textPaint the gradient.
     */
    private void initTextPaints() {
        textPaint = new Paint();
        textPaint.setAntiAlias(true); // 设置画笔为抗锯齿
        textPaint.setColor(Color.WHITE); // 设置画笔颜色
        unitPaint = new Paint();
        unitPaint.setAntiAlias(true); // 设置画笔为抗锯齿
        unitPaint.setColor(unitTextColor); // 设置画笔颜色
        unitPaint.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 15, getContext().getResources()
                        .getDisplayMetrics()));
    }

    /**
     * Shared by onDraw and setProgress through getIncrement.
     */
    Interpolator interpolator = new AccelerateDecelerateInterpolator();
    /**
     * Easing position from 0 to 1. It rises 0.01 per getIncrement call and is reset only in
     * setProgress.
     */
    float animFraction = 0;

    /**
     * 获得进度增量
     *
     * @return float
     */
    private float getIncrement() {
        // From 0 it takes about 100 calls to pass 1. After that every call returns the
        // interpolation of 1.
        float fraction = 1.0F;
        if (animFraction < 1) {
            animFraction += 0.01;
            fraction = animFraction;
        }
        // Eases the fraction, for example 0.25 gives about 0.146 and 0.5 gives 0.5.
        return interpolator.getInterpolation(fraction);
    }


    /**
     * 初始化圆弧绘制边界矩阵
     */
    private void initRects() {
        // The new rects are empty, which makes onLayout size them even when the layout has not
        // changed.
        trackRect = new RectF();
        progressRect = new RectF();
        boundsRect = new RectF();
    }

    /**
     * With needAnim false no runnable exists, so postAnimation only cancels and never posts.
     */
    private void initAnimation() {
        // One runnable for the view's life, so a posted one is never orphaned by a rebuild.
        if (needAnim && animRunnable == null) {
            animRunnable = new AnimationRunnable();
        }
    }

    /**
     * Builds a diagonal gradient from the top-left corner to the inner bottom-right, with the
     * colours spaced evenly because no positions are given. A null or empty scheme leaves the
     * current shader in place.
     */
    private void updateGradient() {
        LinearGradient lg = null;
        if (colorScheme != null && colorScheme.length != 0) {
            float left = 0;
            float top = 0;
            float right = viewSize - strokeWidth / 2;
            float bottom = viewSize - strokeWidth / 2;
            lg = new LinearGradient(left, top, right, bottom, colorScheme,
                    null, Shader.TileMode.CLAMP);
        }
        if (lg != null) {
            setShader(lg);
        }
    }

    /**
     * Reposts itself on uiHandler until the progress reaches the maximum.
     */
    private class AnimationRunnable implements Runnable {

        /**
         * 转动一步并重绘
         */
        private void stepAngle() {

            // Each step only shifts the start angle. The invalidate it triggers also lets onDraw
            // continue the value easing.
            int incrementAngle = SWEEP_INC;

            angleStep += incrementAngle;

            invalidate();
        }

        @Override
        public void run() {
            // When the target is at or above the maximum, it snaps to maxValue truncated to an int
            // and then stops the loop.
            if (currentProgress >= maxValue) {
                currentProgress = (int) maxValue;
                stepAngle();
                uiHandler.removeCallbacks(this);
                // Runs on the main thread each time a run finds the progress at the maximum, for
                // example after every setProgress at or above it.
                if (loadingCallback != null) {
                    loadingCallback.loadingComplete(CircleProgressBar.this);
                }
            } else {
                stepAngle();
                uiHandler.postDelayed(this, DELAY_MILLIS);
            }
        }
    }

    /**
     * Cancels any queued run before posting, so repeated calls never start a second loop.
     */
    private void postAnimation() {
        if (animRunnable != null) {
            uiHandler.removeCallbacks(animRunnable);
        }
        if (needAnim) {
            uiHandler.post(animRunnable);
        }
    }

    private void setShader(Shader shader) {
        // 设置画笔渐变
        progressPaint.setShader(shader);
        // The text shares the gradient only when no separate shader colour was given and the label
        // is shown.
        if (shaderColor == progressColor && needShowText) {
            textPaint.setShader(shader);
        }
    }

    /**
     * invalidate only works on the UI thread, so calls from other threads go through
     * postInvalidate.
     */
    public void refreshView() {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            invalidate();
        } else {
            postInvalidate();
        }
    }

    /**
     * The runnable holds this view and is posted on a static main-looper handler. Removing it
     * stops the rotation and releases the view.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animRunnable != null) {
            uiHandler.removeCallbacks(animRunnable);
        }
    }

    /**
     * Draws the track, then the arc, then the text, so the text sits above both arcs.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 绘制进度边
        drawTrackArc(canvas);
        // 绘制进度
        drawSweepArc(canvas);
        // 绘制文字
        drawCenterText(canvas);
        // 更新进度
        if (displayProgress < currentProgress) {
            // The displayed value is the target times the eased fraction, truncated. For example,
            // a target of 500 at fraction 0.146 shows 73, and each frame invalidates again until
            // the values match.
            displayProgress = (int) ((float) currentProgress * getIncrement());
            // 超过目标值或缓动结束时取目标值（含小数的目标值不会被截断）
            if (displayProgress > currentProgress || animFraction >= 1) {
                displayProgress = currentProgress;
            }
            invalidate();
        } else if (displayProgress > currentProgress) {
            displayProgress = (displayProgress > currentProgress ? currentProgress
                    : displayProgress);
            invalidate();
        }
    }

    /**
     * The arcs fill a square of the smaller side at the top-left, inset by half the stroke so the
     * stroke stays inside. For example, 400 px with an 8 px stroke gives 4..396.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed || trackRect.isEmpty()) {
            viewSize = Math.min(getWidth(), getHeight());
            // 当View大小确定以后，绘制界面矩阵区域
            trackRect.set(strokeWidth / 2, strokeWidth / 2, viewSize
                            - strokeWidth / 2,
                    viewSize - strokeWidth / 2);
            progressRect.set(strokeWidth / 2, strokeWidth / 2, viewSize
                            - strokeWidth / 2,
                    viewSize - strokeWidth / 2);
            boundsRect.set(strokeWidth / 2, strokeWidth / 2, viewSize
                    - strokeWidth / 2, viewSize - strokeWidth / 2);
            // 设置渐变色
            updateGradient();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A measure pass restarts the rotation loop until the progress has reached the maximum.
        if (currentProgress < maxValue) {
            postAnimation();
        }
    }

    /**
     * 恢复保存的进度和动画状态
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The keys must match onSaveInstanceState. displayProgress is not restored, so after
        // recreation the value eases up again from 0.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            this.currentProgress = bundle.getFloat("state_current_progress");
            this.angleStep = bundle.getInt("state_angle_step");
            this.needAnim = bundle.getBoolean("state_need_anim");
            this.needShowText = bundle.getBoolean("state_need_show_text");
            super.onRestoreInstanceState(bundle.getParcelable("instance_state"));
            return;
        }
        super.onRestoreInstanceState(state);
    }

    /**
     * 保存进度和动画状态
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        // The superclass state is nested under "instance_state" so it can be handed back on
        // restore.
        Bundle bundle = new Bundle();
        bundle.putParcelable("instance_state", super.onSaveInstanceState());
        bundle.putFloat("state_current_progress", this.currentProgress);
        bundle.putInt("state_angle_step", this.angleStep);
        bundle.putBoolean("state_need_show_text", this.needShowText);
        bundle.putBoolean("state_need_anim", this.needAnim);
        return bundle;
    }

    /**
     * 设置渐变色
     *
     * @param colors void
     */
    public void setColorScheme(int... colors) {
        // Only stored here; updateGradient applies it on the next layout that changes the size or
        // finds empty rects.
        colorScheme = colors;
    }

    /**
     * 设置动画进度完成监听
     *
     * @param listener void
     */
    public void setLoadingCallBack(LoadingCompleteListener listener) {
        // Only one listener is kept: a new one replaces the old, and null turns notification off.
        loadingCallback = listener;
    }

    /**
     * 设置最大值
     */
    public void setMaxValue(float max) {
        // currentProgress is not clamped to the new maximum. With animation on, the change shows
        // at the next redraw.
        maxValue = max;
        // 当不需要动画时，刷新显示
        if (!needAnim) {
            refreshView();
        }
    }

    /**
     * 设置进度，超过最大值时取最大值
     *
     * @param progrss void
     */
    public void setProgress(float progrss) {
        displayProgress = currentProgress;
        // Values above the maximum are clamped to maxValue truncated to an int. For example, 150
        // with a maximum of 100 becomes 100.
        currentProgress = progrss > maxValue ? (int) maxValue : progrss;
        // When rising from a positive value, this fast-forwards the easing until it reaches the
        // old value, so the arc continues from there instead of from 0. For example, going from 50
        // to 100 stops near fraction 0.5. The loop ends because getIncrement reaches 1, and
        // currentProgress is then larger than the old value.
        if( displayProgress > 0 && displayProgress < currentProgress ) {
            animFraction = 0;
            float currentDisplay = 0;
            while (currentDisplay < displayProgress) {
                currentDisplay = getIncrement() * currentProgress;
            }
            displayProgress = (int) currentDisplay;
        }
        // 当不需要进度动画时，刷新显示；否则重启转动，它也会重绘
        if (!needAnim) {
            refreshView();
        } else {
            postAnimation();
        }
    }

    /**
     * initAll rebuilds the paints with the new width. The rects become empty and are sized again
     * on the layout requested here.
     */
    public void setStrokeWidth(int w) {
        this.strokeWidth = w;
        initAll();
        requestLayout();
    }

    /**
     * Called with this view as the argument once the rotation finds the progress at the maximum.
     */
    public interface LoadingCompleteListener {
        public void loadingComplete(View view);
    }
}
