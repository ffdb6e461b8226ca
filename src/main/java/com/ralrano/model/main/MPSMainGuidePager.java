/*
 * Shows a translucent overlay that introduces main-screen features by fading in groups of icon,
 * text image and connecting line, one group after another. Each group runs as a chain:
 * startBeginAnimator scales and fades in the icon, and its end starts startCenterAnimator on the
 * matching text; that end starts startEndAnimator on the matching line, whose end picks the next
 * icon or sets a page flag. Page one starts with the dashboard or gei group, chosen by a stored
 * preference, then plays the search group and sets mAnimPage1. A touch then hides page one and
 * plays the urgent group, then the menu group, which sets mAnimPage2. The next touch closes the
 * overlay.
 */
package com.ralrano.model.main;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.ralrano.phone.crtc.R;
import com.ralrano.utils.GeneralTools;
import com.ralrano.utils.Preferences;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

/** 主框架页面-功能介绍 */
public class MPSMainGuidePager extends Activity {
    /**
     * The animation listeners match these views by reference to pick the next step, so each field
     * must hold its own view from initViews.
     */
    private ImageView mMenuIcon;
    private ImageView mGeiIcon;
    private ImageView mDashIcon;
    private ImageView mSearchIcon;
    private ImageView mUrgentIcon;
    
    private ImageView mMenuText;
    private ImageView mGeiText;
    private ImageView mDashText;
    private ImageView mSearchText;
    private ImageView mUrgentText; 
    
    private ImageView mMenuLine;
    private ImageView mGeiLine;
    private ImageView mDashLine;
    private ImageView mSearchLine;
    private ImageView mUrgentLine;  
    
    /**
     * Set when the search line finishes; onTouchEvent ignores touches until then.
     */
    private boolean mAnimPage1 = false;
    /**
     * Set when the menu line, the last step of page two, finishes; once both flags are set, a
     * touch finishes the activity.
     */
    private boolean mAnimPage2 = false;
    /**
     * Chooses whether page one opens with the dashboard group or the gei group, and which of those
     * icons onTouchEvent checks to tell whether page two has started.
     */
    private boolean mIsDashBoard = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The colour is ARGB with alpha 0xc0 (192 of 255), so the screen behind shows through a
        // dark, mostly opaque layer.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#c0000000")));
        this.setContentView(R.layout.mainpager_guide_content_frame);
        
        // Must run before the locale branch below, because the text fields stay null until
        // initViews assigns them.
        this.initViews();
        
        // Chinese locales get the _cn text images; every other locale falls back to the _en set.
        if (GeneralTools.isZh(this)) {
            mMenuText.setImageResource(R.drawable.ic_v4_guide_menu_text_cn);
            mGeiText.setImageResource(R.drawable.ic_v4_guide_gei_text_cn);
            mDashText.setImageResource(R.drawable.ic_v4_guide_dashboard_text_cn);
            mSearchText.setImageResource(R.drawable.ic_v4_guide_search_text_cn);
            mUrgentText.setImageResource(R.drawable.ic_v4_guide_urgent_text_cn);
        } else {
            mMenuText.setImageResource(R.drawable.ic_v4_guide_menu_text_en);
            mGeiText.setImageResource(R.drawable.ic_v4_guide_gei_text_en);
            mDashText.setImageResource(R.drawable.ic_v4_guide_dashboard_text_en);
            mSearchText.setImageResource(R.drawable.ic_v4_guide_search_text_en);
            mUrgentText.setImageResource(R.drawable.ic_v4_guide_urgent_text_en);
        }
        
        // The preference defaults to false, so when it was never stored the gei group opens page
        // one.
        mIsDashBoard = Preferences.getBoolean("check_dashboard_permisson", false);
        if (mIsDashBoard) {
            this.startBeginAnimator(mDashIcon);
        } else {
            this.startBeginAnimator(mGeiIcon);
        }
    }
 
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch before page one has finished matches neither branch and is only consumed.
        // Returning true consumes every touch, including those that change nothing.
        if (mAnimPage1 && mAnimPage2) {
            finish();
        } else if (mAnimPage1) {
            // The checked icon is still visible only on the first touch after page one; that touch
            // hides it, so later touches during page two fail this test and do not restart the
            // urgent group.
            if (mIsDashBoard ? mDashIcon.getVisibility() != View.INVISIBLE : mGeiIcon.getVisibility() != View.INVISIBLE) {
                // Both the gei and dashboard groups are hidden, whichever of them was shown, along
                // with the search group.
                mGeiIcon.setVisibility(View.INVISIBLE);
                mGeiText.setVisibility(View.INVISIBLE);
                mGeiLine.setVisibility(View.INVISIBLE);
                
                mDashIcon.setVisibility(View.INVISIBLE);
                mDashText.setVisibility(View.INVISIBLE);
                mDashLine.setVisibility(View.INVISIBLE);
                
                mSearchIcon.setVisibility(View.INVISIBLE);
                mSearchText.setVisibility(View.INVISIBLE);
                mSearchLine.setVisibility(View.INVISIBLE); 
                
                this.startBeginAnimator(mUrgentIcon);
            }
        }
        return true;
    }
	
	@Override
	public void onBackPressed() {
		// Back closes the overlay at any stage, even while a chain is still animating.
		finish();
	}
    
    private void initViews() {
        mMenuIcon = (ImageView) findViewById(R.id.guide_menu_icon);
        mMenuLine = (ImageView) findViewById(R.id.guide_menu_line);
        mMenuText = (ImageView) findViewById(R.id.guide_menu_text);
        
        mGeiIcon = (ImageView) findViewById(R.id.guide_gei_icon);
        mGeiLine = (ImageView) findViewById(R.id.guide_gei_line);
        mGeiText = (ImageView) findViewById(R.id.guide_gei_text);
        
        mDashIcon = (ImageView) findViewById(R.id.guide_dashboard_icon);
        mDashLine = (ImageView) findViewById(R.id.guide_dashboard_line);
        mDashText = (ImageView) findViewById(R.id.guide_dashboard_text);
        
        mSearchIcon = (ImageView) findViewById(R.id.guide_search_icon);
        mSearchLine = (ImageView) findViewById(R.id.guide_search_line);
        mSearchText = (ImageView) findViewById(R.id.guide_search_text);
        
        mUrgentIcon = (ImageView) findViewById(R.id.guide_urgent_icon);
        mUrgentLine = (ImageView) findViewById(R.id.guide_urgent_line);
        mUrgentText = (ImageView) findViewById(R.id.guide_urgent_text);
    }
    
    /**
     * Scales the view from 0 to 1 on both axes while fading it in over 1400 ms. The view is made
     * visible only when the animation starts, so it can sit invisible in the layout until its
     * turn. On end, the icon is mapped to its text; any other view ends the chain here.
     */
    private void startBeginAnimator(final View animView) {
        final AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(
                ObjectAnimator.ofFloat(animView, "scaleX", 0, 1), 
                ObjectAnimator.ofFloat(animView, "scaleY", 0, 1), 
                ObjectAnimator.ofFloat(animView, "alpha", 0, 1));
        animSet.addListener(new Animator.AnimatorListener() {
            
            @Override
            public void onAnimationStart(Animator animation) {
                animView.setVisibility(View.VISIBLE);
            }
            
            @Override
            public void onAnimationRepeat(Animator animation) {
                
            }
            
            @Override
            public void onAnimationEnd(Animator animation) {
                if (animView == mGeiIcon) {
                    startCenterAnimator(mGeiText);
                } else if (animView == mDashIcon) {
                    startCenterAnimator(mDashText);
                } else if (animView == mSearchIcon) {
                    startCenterAnimator(mSearchText);
                } else if (animView == mUrgentIcon) {
                    startCenterAnimator(mUrgentText);
                } else if (animView == mMenuIcon) {
                    startCenterAnimator(mMenuText);
                }
            }
            
            @Override
            public void onAnimationCancel(Animator animation) {
                
            }
        });
        // One full group takes 1400 + 800 + 500 = 2700 ms, so page one, with two groups, needs
        // about 5400 ms before a touch does anything.
        animSet.setDuration(1400).start();
    }
    
    /**
     * Fades a text image in over 800 ms, then starts the line that belongs to that text.
     */
    private void startCenterAnimator(final View animView) {
        final AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(
                ObjectAnimator.ofFloat(animView, "alpha", 0, 1));
        animSet.addListener(new Animator.AnimatorListener() {
            
            @Override
            public void onAnimationStart(Animator animation) {
                animView.setVisibility(View.VISIBLE);
            }
            
            @Override
            public void onAnimationRepeat(Animator animation) {
                
            }
            
            @Override
            public void onAnimationEnd(Animator animation) {
                if (animView == mGeiText) {
                    startEndAnimator(mGeiLine);
                } else if (animView == mDashText) {
                    startEndAnimator(mDashLine);
                } else if (animView == mSearchText) {
                    startEndAnimator(mSearchLine);
                } else if (animView == mUrgentText) {
                    startEndAnimator(mUrgentLine);
                } else if (animView == mMenuText) {
                    startEndAnimator(mMenuLine);
                }
            }
            
            @Override
            public void onAnimationCancel(Animator animation) {
                
            }
        });
        animSet.setDuration(800).start();
    }
    
    /**
     * Fades a line in over 500 ms. The gei and dashboard lines both lead to the search icon, and
     * the urgent line leads to the menu icon.
     */
    private void startEndAnimator(final View animView) {
        final AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(
                ObjectAnimator.ofFloat(animView, "alpha", 0, 1));
        animSet.addListener(new Animator.AnimatorListener() {
            
            @Override
            public void onAnimationStart(Animator animation) {
                animView.setVisibility(View.VISIBLE);
            }
            
            @Override
            public void onAnimationRepeat(Animator animation) {
                
            }
            
            @Override
            public void onAnimationEnd(Animator animation) {
                if (animView == mGeiLine) {
                    startBeginAnimator(mSearchIcon);
                } else if (animView == mDashLine) {
                    startBeginAnimator(mSearchIcon);
                } else if (animView == mUrgentLine) {
                    startBeginAnimator(mMenuIcon);
                }
                // The search and menu lines start nothing more; they only mark their page as
                // finished. This check is separate from the chain above so that each line takes
                // exactly one of the two roles.
                if (animView == mSearchLine) {
                    mAnimPage1 = true;
                } else if (animView == mMenuLine) {
                    mAnimPage2 = true;
                }
                
            }
            
            @Override
            public void onAnimationCancel(Animator animation) {
                
            }
        });
        animSet.setDuration(500).start();
    }
}
