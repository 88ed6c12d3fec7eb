/*
 * Shows a modal popup configured through a builder: a title, then either a choice list or a
 * scrolling message, an optional extra view, and up to two buttons. All sizes are design units
 * multiplied by unit, the screen height divided by 600. The background and buttons are drawn from
 * game.originalArt through OriginalUi. Each button or list click dismisses the popup before
 * calling its listener. The static current field records the last popup shown by the builder.
 */
package com.drarario.offline;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

/** Original-style modal popup using the msgbox background and skinned buttons. */
final class OriginalDialog extends Dialog {
    /**
     * Builder.show sets this after showing; the dismiss listener clears it only if it still points
     * to the same popup, so dismissing an older popup keeps a newer one recorded.
     */
    static OriginalDialog current;
    final Builder spec;
    ListView list;
    final GameActivity.GameView game;
    /**
     * Stays 0 until onCreate, so px() before then returns its floor of 1.
     */
    float unit;
    static final float WIDTH=368, DESIGN_HEIGHT=600;
    OriginalDialog(Builder spec) { super(spec.activity); this.spec=spec; game=spec.activity.game; }
    ListView getListView(){return list;}
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved); requestWindowFeature(Window.FEATURE_NO_TITLE);
        // For example, a screen 1200 px tall gives unit 2, so 368 design units become 736 px.
        unit=getContext().getResources().getDisplayMetrics().heightPixels/DESIGN_HEIGHT;
        LinearLayout root=new LinearLayout(getContext()); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(px(24),px(10),px(27),px(19));root.setBackground(new MessageBackground());

        TextView title=text(spec.title==null?"提示信息":spec.title,18,true);title.setTextColor(0xffffffff);title.setGravity(Gravity.CENTER_VERTICAL);root.addView(title,new LinearLayout.LayoutParams(-1,px(43)));
        LinearLayout pad=new LinearLayout(getContext());pad.setOrientation(LinearLayout.VERTICAL);pad.setPadding(px(8),px(10),px(8),px(9));

        if(spec.items!=null){
            // A negative selected index turns off single-choice mode; a plain item list has only
            // the selector highlight.
            list=new ListView(getContext());list.setBackgroundColor(Color.TRANSPARENT);list.setDivider(new ColorDrawable(0x408cdaef));list.setDividerHeight(px(1));list.setCacheColorHint(Color.TRANSPARENT);list.setSelector(new ColorDrawable(0x9077cee4));list.setChoiceMode(spec.selected<0?AbsListView.CHOICE_MODE_NONE:AbsListView.CHOICE_MODE_SINGLE);list.setAdapter(new ChoiceAdapter());
            list.setOnItemClickListener((p,v,position,id) -> { dismiss(); if(spec.itemClick!=null) spec.itemClick.onClick(OriginalDialog.this,position); });
            // Each item takes 42 units, up to 350; for example, 5 items give 210 units, while 10
            // items give 420, which is capped at 350.
            pad.addView(list,new LinearLayout.LayoutParams(-1,Math.min(px(350),px(spec.items.length*42))));
            if(spec.selected>=0) list.setSelection(spec.selected);
        } else if(spec.message!=null){
            TextView message=text(spec.message,16,false);message.setLineSpacing(px(5),1);
            ScrollView scroll=new ScrollView(getContext());scroll.setFillViewport(true);scroll.addView(message);
            // Estimated height: 100 characters give 100/17 = 5 by integer division, then 5*24+55 =
            // 175 units, clamped to the range 125 to 260.
            int messageHeight=Math.min(260,Math.max(125,spec.message.length()/17*24+55));pad.addView(scroll,new LinearLayout.LayoutParams(-1,px(messageHeight)));
        }
        // The extra view goes below the list or message in a 45-unit row; a TextView is restyled
        // to white text at 17 units.
        if(spec.view!=null){
            if(spec.view instanceof TextView){((TextView)spec.view).setTextColor(0xffffffff);((TextView)spec.view).setTextSize(TypedValue.COMPLEX_UNIT_PX,px(17));}
            pad.addView(spec.view,new LinearLayout.LayoutParams(-1,px(45)));
        }
        root.addView(pad,new LinearLayout.LayoutParams(-1,-2));

        LinearLayout buttons=new LinearLayout(getContext());buttons.setGravity(Gravity.CENTER);buttons.setPadding(0,px(15),0,0);addButton(buttons,spec.positive,spec.positiveClick,DialogInterface.BUTTON_POSITIVE);addButton(buttons,spec.negative,spec.negativeClick,DialogInterface.BUTTON_NEGATIVE);
        root.addView(buttons,new LinearLayout.LayoutParams(-1,px(58)));
        setContentView(root);setCanceledOnTouchOutside(false);if(spec.cancel!=null) setOnCancelListener(spec.cancel);
        setOnDismissListener(d->{if(current==OriginalDialog.this)current=null;if(spec.dismiss!=null)spec.dismiss.onDismiss(d);});
        // The transparent window background lets MessageBackground's edges show, and the flags
        // hide the system bars while the popup is open.
        Window w=getWindow();w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        // Width is 368 units, narrowed so that at least 40 units of screen width stay free.
        WindowManager.LayoutParams attributes=w.getAttributes();attributes.width=Math.min(px(WIDTH),getContext().getResources().getDisplayMetrics().widthPixels-px(40));attributes.height=ViewGroup.LayoutParams.WRAP_CONTENT;attributes.dimAmount=.42f;w.setAttributes(attributes);
    }

    int px(float units){return Math.max(1,Math.round(units*unit));}

    TextView text(String s,int size,boolean bold){TextView v=new TextView(getContext());v.setText(s);v.setTextSize(TypedValue.COMPLEX_UNIT_PX,px(size));v.setTextColor(0xffe5f9ff);v.setTypeface(bold?Typeface.DEFAULT_BOLD:Typeface.DEFAULT);return v;}

    void addButton(LinearLayout parent,String label,DialogInterface.OnClickListener click,int which){
        if(label==null) return;
        SkinButton button=new SkinButton(label);button.setContentDescription(label);button.setFocusable(true);
        button.setOnClickListener(v->{dismiss();if(click!=null)click.onClick(OriginalDialog.this,which);});
        // Width grows with the label: 2 characters give max(74, 59) = 74 units, and 4 characters
        // give 93.
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(px(Math.max(74,label.length()*17+25)),px(33));params.setMargins(px(8),0,px(8),0);parent.addView(button,params);
    }

    /**
     * Scales the canvas so that drawing happens in design units, stretches the message-box image
     * with a 28-unit border, then draws one fixed strip of it across the title area. Alpha and
     * colour filter requests are ignored.
     */
    final class MessageBackground extends Drawable{
        final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        @Override public void draw(Canvas canvas){
            canvas.save();canvas.scale(unit,unit);
            OriginalUi.stretch(game.originalArt,canvas,"object/ui/common/dlg_msgbox.img",0f,0f,getBounds().width()/unit,getBounds().height()/unit,28);
            Bitmap bitmap=game.originalArt.image(game.originalArt.info("object/ui/common/dlg_msgbox.img"));
            if(bitmap!=null) canvas.drawBitmap(bitmap,new Rect(220,27,280,59),new RectF(22,25,346,59),paint);
            canvas.restore();
        }
        @Override public void setAlpha(int alpha){}@Override public void setColorFilter(ColorFilter filter){}
        @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}
    }

    final class ChoiceAdapter extends BaseAdapter{
        @Override public int getCount(){return spec.items.length;}
        @Override public Object getItem(int p){return spec.items[p];}
        @Override public long getItemId(int p){return p;}
        /**
         * Builds a new row on every call instead of reusing v; the selected row gets a check-mark
         * prefix.
         */
        @Override public View getView(int p,View v,ViewGroup parent){TextView t=text((p==spec.selected?"✓  ":"")+spec.items[p],16,false);t.setGravity(Gravity.CENTER_VERTICAL);t.setPadding(px(9),0,px(5),0);t.setMinHeight(px(41));t.setContentDescription(spec.items[p]);return t;}
    }

    /**
     * Draws the skinned button in design units, scaling by unit the same way as the background.
     */
    final class SkinButton extends View{
        final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);final String label;
        SkinButton(String label){super(OriginalDialog.this.getContext());this.label=label;}
        @Override protected void onDraw(Canvas canvas){canvas.save();canvas.scale(unit,unit);OriginalUi.button(game.originalArt,canvas,0,0,getWidth()/unit,getHeight()/unit,label,paint);canvas.restore();}
    }

    /**
     * selected starts at -1, meaning no single-choice mode; a null positive or negative label
     * leaves out that button.
     */
    static final class Builder{final GameActivity activity; String message,title;View view;String[] items; int selected=-1; DialogInterface.OnClickListener itemClick;String positive,negative;DialogInterface.OnClickListener positiveClick,negativeClick;DialogInterface.OnCancelListener cancel;DialogInterface.OnDismissListener dismiss;
        Builder(GameActivity activity){this.activity=activity;}
        Builder setMessage(String value){message=value;return this;}
        Builder setTitle(String value){title=value;return this;}
        Builder setView(View value){view=value;return this;}
        Builder setItems(String[] values,DialogInterface.OnClickListener click){items=values;itemClick=click;return this;}
        Builder setSingleChoiceItems(String[] values,int checked,DialogInterface.OnClickListener click){items=values;selected=checked;itemClick=click;return this;}
        Builder setPositiveButton(String label,DialogInterface.OnClickListener click){positive=label;positiveClick=click;return this;}
        Builder setNegativeButton(String label,DialogInterface.OnClickListener click){negative=label;negativeClick=click;return this;}
        Builder setOnCancelListener(DialogInterface.OnCancelListener value){cancel=value;return this;}
        Builder setOnDismissListener(DialogInterface.OnDismissListener value){dismiss=value;return this;}
        /**
         * The popup is created and shown before current is set, so current refers to a popup that
         * is already showing.
         */
        OriginalDialog show(){OriginalDialog dialog=new OriginalDialog(this);dialog.show();current=dialog;return dialog;}
    }

}
