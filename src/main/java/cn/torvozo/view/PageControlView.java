/*
 * Shows a row of page indicator dots, one ImageView per page, with the current page drawn in the
 * focus drawable and the rest in the lose drawable. A setPageSize call rebuilds the row and puts
 * focus on the first dot. setCurrentPageIndex then moves focus by changing only the old dot and
 * the new one.
 */
package cn.torvozo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.caltanex.tfb.R;

 public class PageControlView extends LinearLayout{
     Context mContext;
     int mSize;
     int mCurrentPageIndex;

     int FOCUS_PAGE = R.drawable.tagbt1;
     int LOSE_PAGE = R.drawable.tagbt2;
     public PageControlView(Context context) {
         super(context);
         init(context);
     }

     public PageControlView(Context context, AttributeSet attrs) {
         super(context, attrs);
         init(context);
     }

     private void init(Context ct) {
         mContext = ct;
     }

     public void setPageSize(int size, int focusDrawableId, int loseDrawableId) {
         // A zero for either id keeps both current drawables, so the pair is always replaced
         // together.
         if (focusDrawableId != 0 && loseDrawableId != 0) {
             FOCUS_PAGE = focusDrawableId;
             LOSE_PAGE = loseDrawableId;
         }

         mSize = size;
         addViews();
     }
     public void setPageSize(int size){
    	 mSize = size;
         addViews();
     }
     private void addViews() {
         this.removeAllViews();
         for (int i = 0; i < mSize; i++) {
             ImageView image = new ImageView(mContext);
             if (i == 0) {
                 // The index is reset only when at least one dot is built; a size of zero or less
                 // leaves no children and keeps the old index.
                 mCurrentPageIndex = 0;
                 image.setImageResource(FOCUS_PAGE);
             } else {
                 image.setImageResource(LOSE_PAGE);
             }
             LinearLayout.LayoutParams layparams = new LinearLayout.LayoutParams(
                          ViewGroup.LayoutParams.WRAP_CONTENT,
                          ViewGroup.LayoutParams.WRAP_CONTENT);
             // Margins are in pixels, five on the left and five on the right.
             layparams.setMargins(5, 0, 5, 0);

             addView(image, layparams);
         }
     }

     public void setCurrentPageIndex(int index) {
         // Out-of-range indexes are ignored; with three dots, index 2 turns dot 0 to the lose
         // image and dot 2 to the focus image, while index 3 does nothing.
         if (index < getChildCount() && index >= 0) {
             if (mCurrentPageIndex != index) {
                 ((ImageView) getChildAt(mCurrentPageIndex))
                              .setImageResource(LOSE_PAGE);
                 ((ImageView) getChildAt(index)).setImageResource(FOCUS_PAGE);
                 mCurrentPageIndex = index;
             }
         }
     }
}
