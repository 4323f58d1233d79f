/*
 * Moves a LinearLayout type chooser and the ListView beneath it together, so the chooser can be
 * revealed or hidden. switchTypeChooser picks slideDown or slideUp from the collapsed flag and
 * then flips it. slideDown animates both views down by the chooser's current height over 800 ms
 * and, when each animation ends, turns the shift into a permanent top margin. slideUp restores the
 * base margins at once without animation. All margins are multiples of dp5, which is 5 dp
 * converted to pixels.
 */
package com.beldario.cityguides1055.map_module;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.beldario.cityguides1055.helper.Helper;

public class AddressSearchAnimation {
  
  LinearLayout linearLayout;
  ListView listView;
  /**
   * 5 dp in pixels; at a density of 2.0 this is 10 px, so the list's base top margin of dp5*11 is
   * 110 px.
   */
  int dp5;
  Context context; 
  // the type chooser starts hidden under the search toolbar
  boolean collapsed = true;
  
  public AddressSearchAnimation(Context context, LinearLayout linearLayout, ListView listView) {
    
    this.linearLayout = linearLayout;
    this.listView = listView;
    this.context = context;
    
    this.dp5 = (int) Helper.dipToPixels(this.context, 5);
  } 

  public boolean isCollapsed() {
    return collapsed;
  }

  // Shows the type chooser below the toolbar, or hides it again
  public void switchTypeChooser() {
    if (collapsed) {
      slideDown();
    } else {
      slideUp();
    }
    // Flipped after the move, so the flag always describes the state just entered; calling
    // slideDown or slideUp directly leaves it unchanged.
    collapsed = !collapsed;
  }

  // Puts both views back at the places of the layout
  void slideUp() {
    LayoutParams lp = (RelativeLayout.LayoutParams) linearLayout.getLayoutParams();
    lp.setMargins(dp5, dp5, dp5, dp5);
    linearLayout.setLayoutParams(lp);
    lp = (RelativeLayout.LayoutParams) listView.getLayoutParams();
    // Restores the list's top offset of 55 dp below the collapsed chooser.
    lp.setMargins(0, dp5*11, 0, 0);
    listView.setLayoutParams(lp);
  }

  public void slideDown() {
    
    // The Y delta of 1.0 relative to self moves the chooser down by exactly its own height.
    TranslateAnimation anim = new TranslateAnimation(
      Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
      0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
      Animation.RELATIVE_TO_SELF, 1.0f);
    anim.setDuration(800);
    // Fill-after keeps the shifted drawing on screen until the end listener replaces it with a
    // real margin.
    anim.setFillAfter(true);
    anim.setFillEnabled(true);
    linearLayout.startAnimation(anim);
    anim.setAnimationListener(new AnimationListener() {

      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation animation) {

        // Make the moved position permanent once the animation is done
        linearLayout.clearAnimation();
        LayoutParams lp = (RelativeLayout.LayoutParams) linearLayout
            .getLayoutParams();

        // Top margin grows by the chooser's height; with dp5 = 10 px and a height of 120 px it
        // becomes 130 px.
        lp.setMargins(dp5, dp5 + linearLayout.getHeight(), dp5, dp5);
        linearLayout.setLayoutParams(lp);
      }
    });
    
      // An absolute delta equal to the chooser height, read when the call is made, keeps the list
      // moving in step with the chooser.
      TranslateAnimation listAnim = new TranslateAnimation(
        Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
        0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE,
        linearLayout.getHeight());
      listAnim.setDuration(800);
      listAnim.setFillAfter(true);
      listAnim.setFillEnabled(true);
      listView.startAnimation(listAnim);
      listAnim.setAnimationListener(new AnimationListener() {
        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {

          // Clearing the animation first stops the translation from being applied on top of the
          // new margin.
          listView.clearAnimation();

          LayoutParams lp = (RelativeLayout.LayoutParams) listView
              .getLayoutParams();

          // With dp5 = 10 px and a chooser height of 120 px the list's top margin becomes 110 +
          // 120 = 230 px.
          lp.setMargins(0, dp5*11 + linearLayout.getHeight(), 0, 0);
          listView.setLayoutParams(lp);
        }
      });
  
  }

}
