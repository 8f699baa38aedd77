/*
 * Page-loading progress bar whose look is built in code: both constructors replace the progress
 * drawable with a three-layer stack of 3dp rectangles, transparent behind, gray for secondary
 * progress and blue for primary progress. The two progress layers are clip drawables, so the bar's
 * levels reveal each one from the left in proportion to its value.
 */
package rsea.app.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ProgressBar;

import rsea.tool.util.DipUtil;

/**
 * 웹뷰에서 페이지 로딩시 프로그래스 바 효과주는 용도
 */
public class WProgressBar extends ProgressBar {


    public WProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public WProgressBar(Context context) {
        super(context);
        initView(context);
    }

    /**
     * 뷰 초기화
     *
     * @param context 컨텍스트
     */
    private void initView(Context context) {
        setProgressDrawable(makeDrawable());
    }


    private Drawable makeDrawable() {
        // 배경 투명
        ShapeDrawable background = new ShapeDrawable(new RectShape());
        background.setIntrinsicHeight(DipUtil.toPixel(3f, getResources()));
        background.getPaint().setColor(Color.TRANSPARENT);

        // 보조 그레이
        ShapeDrawable secondary = new ShapeDrawable(new RectShape());
        secondary.setIntrinsicHeight(DipUtil.toPixel(3f, getResources()));
        secondary.getPaint().setColor(Color.GRAY);

        // 메인 프로그래스 색상
        ShapeDrawable progress = new ShapeDrawable(new RectShape());
        progress.setIntrinsicHeight(DipUtil.toPixel(3f, getResources()));
        progress.getPaint().setColor(Color.parseColor("#44b0fb"));

        // Later layers draw on top, so primary progress covers secondary, which covers the
        // background.
        Drawable[] layers = new Drawable[3];
        layers[0] = background;
        // Left gravity with horizontal clipping grows the fill from the left edge; at 40% progress
        // only the left 40% of the width shows.
        layers[1] = new ClipDrawable(secondary, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        layers[2] = new ClipDrawable(progress, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        // ProgressBar finds the layers it sets levels on by these ids; without them the clip
        // layers would not follow progress.
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.secondaryProgress);
        layerDrawable.setId(2, android.R.id.progress);
        return layerDrawable;
    }

}
