/*
 * A two-child FrameLayout that slides its top child (the content, index 1) sideways over its
 * bottom child (index 0) to reveal a left or right side. Touch moves the content with
 * offsetLeftAndRight, and contentOffset keeps the running total of those moves. On release,
 * snapToTarget picks a mode (negative for right open, positive for left open, zero for closed) and
 * animates toward getTargetOffset through scroller, which computeScroll steps frame by frame. In
 * slideMode 1 the bottom view also moves, tracked by secondaryOffset. autoScrollTask closes the
 * view and then swings the content once through bounceScroller. Cached views and open limits are
 * reset on every measure and layout.
 */
package hobby.wei.c.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.CycleInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import org.valnerex.mobile.app.R;

public class SideSlideView extends FrameLayout {
	/**
	 * Drives snap and drag-smoothing animations; its x value is an absolute content offset, and
	 * computeScroll applies only the difference from contentOffset.
	 */
	public Scroller scroller;
	public View bottomView,topView;
	public int touchSlop;
	/**
	 * 0 reveals side headers, with resistance past their open offset; 1 slides the content a full
	 * width and moves the bottom view too; the constructor rejects any other value.
	 */
	public int slideMode = 0;

	//触屏坐标
	public int deltaX;
	public int downX;
	/**
	 * Content offset at ACTION_DOWN, so a drag resumes from where the content was, including
	 * mid-animation after an abort.
	 */
	public int downOffset;
	public long downTime;

	//拖动标志
	public boolean dragged=false,longPressed=false,wasFinished=true,hasPosted=false;

	//松开触屏自动回弹
	public int settleType;
	public int lastDirection;
	/**
	 * Target side read by getTargetOffset: below zero the right side is open, above zero the left
	 * side is open, zero is closed.
	 */
	public int mode;

	//拖动时滑动参数
	public float resistance=0.6f;
	/**
	 * -1 and +1 are sentinels for not yet computed; getTargetOffset replaces them with the open
	 * offsets on first use, and resetState restores them.
	 */
	public int leftLimit =-1;
	public int rightLimit =+1;
	/**
	 * Sum of every offsetLeftAndRight shift applied to the content since the last layout; positive
	 * means moved right.
	 */
	public int contentOffset;

	/**
	 * Animation-clock time of the last drag step; updateDragScroll compares the gap with 250 ms.
	 */
	public long lastScrollTime;

	/**
	 * Resource ids from attributes; 0 means unset, and findCachedView returns null for ids that
	 * are not positive.
	 */
	public int leftViewId,rightViewId,leftContentId,rightContentId,leftBackId,rightBackId,hiddenLeftId,hiddenRightId;
	/**
	 * Extra pixels added to each side's open offset.
	 */
	public int leftPadding,rightPadding;

	/**
	 * Shift currently applied to the bottom view in slideMode 1, kept so each new position is
	 * applied as a difference.
	 */
	public int secondaryOffset;

    //回滚滚动毫秒时间
	public int snapDuration=600;
	public int autoScrollDuration=350;
	/**
	 * True from a dragged release until the snap scroller finishes.
	 */
	public boolean settling=false;
	/**
	 * Whether requestDisallowInterceptTouchEvent(true) was already sent during this gesture.
	 */
	public boolean disallowIntercept=false;

    //自动滚动
    public int autoScrollViewId;
    /**
     * Created lazily with a one-cycle CycleInterpolator, so its x swings out and back to 0.
     */
    public Scroller bounceScroller;
    public boolean autoScrolling =false;
    /**
     * Width of the auto-scroll view, cached after the first nonzero read and cleared by
     * resetState. The view cache maps id to view; a stored null reads back as null and is looked
     * up again.
     */
    public SparseIntArray widthCache=new SparseIntArray();
    public SparseArray<View> viewCache=new SparseArray<>();

	/**
	 * With this constructor, slideMode is 0, every id is 0 and the scroller uses its default
	 * interpolator.
	 */
	public SideSlideView(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		scroller = new Scroller(getContext(), null);
		resetState();
	}

	public SideSlideView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SideSlideView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SideSlideView, defStyleAttr, 0);
        //滑动模式
        int slideMode = a.getInt(R.styleable.SideSlideView_ssv09_slideMode, 0);
        // Only 0 and 1 are accepted; anything else throws.
        if (slideMode < 0 || slideMode > 1) {
            throw new IllegalArgumentException("参数不合法，见常量");
        }
        this.slideMode = slideMode;
        //左侧头部View id
        this.leftViewId = a.getResourceId(R.styleable.SideSlideView_ssv01_leftViewId, 0);
        //右侧头部View id
        this.rightViewId = a.getResourceId(R.styleable.SideSlideView_ssv04_rightViewId, 0);

        //左侧内容View id
        this.leftContentId = a.getResourceId(R.styleable.SideSlideView_ssv02_leftContentId, 0);
        //右侧内容View id
        this.rightContentId = a.getResourceId(R.styleable.SideSlideView_ssv06_rightContentId, 0);

		//隐藏左部分
		this.hiddenLeftId=a.getResourceId(R.styleable.SideSlideView_ssv12_hiddenLeftId,0);
		//隐藏右部分
		this.hiddenRightId=a.getResourceId(R.styleable.SideSlideView_ssv13_hiddenRightId,0);
        //自动回弹部分
        this.autoScrollViewId=a.getResourceId(R.styleable.SideSlideView_ssv14_autoScrollViewId,0);

		//左背部分View id
		this.leftBackId = a.getResourceId(R.styleable.SideSlideView_ssv03_leftBackId, 0);
		//右背部分View id
		this.rightBackId = a.getResourceId(R.styleable.SideSlideView_ssv05_rightBackId, 0);

		//左侧头部可视宽度
		this.leftPadding = a.getDimensionPixelOffset(R.styleable.SideSlideView_ssv10_leftPadding, 0);
		//右侧头部可视宽度
		this.rightPadding = a.getDimensionPixelOffset(R.styleable.SideSlideView_ssv11_rightPadding, 0);

		//滑动阻力
		resistance = a.getFloat(R.styleable.SideSlideView_ssv15_resistance, 0.6f);

		//动画时长
		snapDuration = a.getInt(R.styleable.SideSlideView_ssv07_snapDuration, 600);
		// Zero or negative durations fall back to their defaults, here and for autoScrollDuration.
		snapDuration=snapDuration>0?snapDuration:600;
        //自动滚动时长
        autoScrollDuration = a.getInt(R.styleable.SideSlideView_ssv00_autoScrollDuration, 350);
        autoScrollDuration=autoScrollDuration>0?autoScrollDuration:350;

		//插值器
		int resId = a.getResourceId(R.styleable.SideSlideView_ssv08_interpolator, 0);
		Interpolator interpolator = null;
		// If loading fails, the trace is printed and null is passed on, which leaves Scroller's
		// default interpolator in place.
		if (resId > 0) {
			try {
				interpolator = AnimationUtils.loadInterpolator(getContext(), resId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		scroller = new Scroller(getContext(), interpolator);

		a.recycle();

		resetState();
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		resetState();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		resetState();
		super.onLayout(changed, left, top, right, bottom);
		if (canSlide()) {
			// super.onLayout puts the content back at its laid-out position, which discards
			// earlier offsetLeftAndRight shifts. A running snap is re-aimed at the target from 0.
			// The bottom view goes back too, and an open side is shifted open again.
			contentOffset = 0;
			secondaryOffset = 0;
			if (!autoScrolling&&!scroller.isFinished()) {
				scroller.setFinalX(getTargetOffset() - contentOffset);
			} else if (!autoScrolling&&mode!=0) {
				offsetContent(getTargetOffset());
			}
		}
	}

	/**
	 * Runs before each addView and throws once two children exist, so the view never holds more
	 * than two.
	 */
	public final void checkChildCount() {
		if (getChildCount() >= 2)
			throw new IllegalStateException("SideSlideView只能有两个直接子View");
	}

	@Override
	public void addView(View child) {
		checkChildCount();
		super.addView(child);
		// Marks the content clickable once the second child arrives, so the content consumes touch
		// events and the gesture keeps reaching this view.
		updateClickable();
	}

	@Override
	public void addView(View child, int index) {
		checkChildCount();
		super.addView(child, index);
		updateClickable();
	}

	@Override
	public void addView(View child, ViewGroup.LayoutParams params) {
		checkChildCount();
		super.addView(child, params);
		updateClickable();
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		checkChildCount();
		super.addView(child, index, params);
		updateClickable();
	}

	/**
	 * Every touch and layout override falls back to plain FrameLayout behaviour unless there are
	 * exactly two children and the view is enabled.
	 */
	public final boolean canSlide() {
		return getChildCount() == 2 && isEnabled();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (canSlide()) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				if (!longPressed) {
					longPressed = SystemClock.elapsedRealtime() - downTime >= ViewConfiguration.getTapTimeout();
					//未到长按时间且已超过滑动阈值时拦截
					if (!longPressed && Math.abs(deltaX) >= touchSlop) {
						return true;
					}
				}
				break;
			default:
				break;
			}
			return false;
		} else {
			return super.onInterceptTouchEvent(ev);
		}
	}

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
		if (canSlide()) {
			switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					wasFinished=scroller.isFinished();
					if (!wasFinished) {
						scroller.abortAnimation();
					}
					// Per-gesture flags start clean on every down.
					this.dragged=this.longPressed=this.hasPosted=this.disallowIntercept=false;
					downX = (int) ev.getX();
					downOffset=contentOffset;
					this.downTime=SystemClock.elapsedRealtime();
					super.dispatchTouchEvent(ev);
					return true;
				case MotionEvent.ACTION_MOVE:
					this.deltaX=(int)ev.getX()-downX;
					boolean result=super.dispatchTouchEvent(ev);
					if (dragged) {
						if (!this.disallowIntercept) {
							this.requestDisallowInterceptTouchEvent(true);
							this.disallowIntercept=true;
						}
						return result;
					}else if (longPressed) {
						if (wasFinished) {
							if (!hasPosted) {
								settleAfterTouch();
								hasPosted=true;
							}
							return result;
						}else {
							if (!this.disallowIntercept) {
								this.requestDisallowInterceptTouchEvent(true);
								this.disallowIntercept=true;
							}
						}
					}
					updateDragScroll();
					return true;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					result=super.dispatchTouchEvent(ev);
					if (wasFinished&&dragged) {
						return result;
					}else {
						settleAfterTouch();
					}
					return result;
			}
			// Other actions, such as a second finger's down or up, go to the children as they are.
			return super.dispatchTouchEvent(ev);
		}else {
			return super.dispatchTouchEvent(ev);
		}
	}

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
		//修正dragged状态
		if (!dragged) {
			// Latches: once the move reaches touchSlop, dragged stays true until the next down.
			this.dragged=Math.abs(deltaX)>=touchSlop;
		}

		if (canSlide()) {
			switch (ev.getAction()) {
				case MotionEvent.ACTION_MOVE:
					updateDragScroll();
                    //手指滑动过程中不传递event给父控件
                    if (dragged){
                        return true;
                    }
					break;
				case MotionEvent.ACTION_UP:
					if (dragged){
                        //手指已滑动的释放手指时自动滚回
                        stopAutoScroll();
                        // ignoreSlideMode false lets the release offset choose a new mode; for
                        // example, dragging past the open offset opens that side.
                        snapToTarget(false,false);
                        settling=true;
                        return true;
					}else {
						// A tap or short move keeps the current mode and animates back to its
						// target.
						settleAfterTouch();
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					settleAfterTouch();
					break;
			}
			return super.onTouchEvent(ev);
		}else {
			return super.onTouchEvent(ev);
		}
	}

	/**
	 * Moves the content toward getDragOffset. With downOffset 0, deltaX 40 and contentOffset 10,
	 * the step is 30. Steps within 250 ms of the last one apply at once; after a longer pause the
	 * step is animated with Scroller's default duration, so the content does not jump.
	 */
	public final void updateDragScroll() {
        stopAutoScroll();
		int offsetDelta=getDragOffset()-contentOffset;
        //如果两次滚动间隔时间过大则启动scroller动画使其比较连贯
        long lastDelta=AnimationUtils.currentAnimationTimeMillis()-lastScrollTime;
        if(lastDelta<=250){
            //停止上一次动画
            if(!scroller.isFinished()){
                scroller.abortAnimation();
            }
            offsetContent(offsetDelta);
        }else{
            scroller.startScroll(contentOffset,0,offsetDelta,0);
            invalidate();
        }
		//更新最后一次拖动滚动时间
        lastScrollTime=AnimationUtils.currentAnimationTimeMillis();
	}

	public final void updateClickable(){
		if (canSlide()) {
			View view = getContentView();
			view.setClickable(true);
		}
	}

	/**
	 * The snap scroller's x is applied as an absolute offset, then the bounce is applied; when the
	 * bounce ends, the content returns to 0 and the hidden views come back.
	 */
	@Override
	public void computeScroll() {
		//滑动动画
		if (canSlide()) {
			if (scroller.computeScrollOffset()) {
				offsetContent(scroller.getCurrX() - contentOffset);
				invalidate();
                //是否滚动动画结束
				if (scroller.isFinished()&&settling) {
					settling=false;
				}
			}
		}
        //自动滚动回弹动画
        if (bounceScroller!=null&&bounceScroller.computeScrollOffset()) {
            if (bounceScroller.isFinished()) {
                offsetContent(-contentOffset);
                invalidate();
                finishAutoScroll();
                return;
            }
            offsetContent(bounceScroller.getCurrX() - contentOffset);
            invalidate();
        }
	}

	/**
	 * Only slideMode 0 adds resistance. With leftPadding 20, a left view right edge of 180 and
	 * resistance 0.6, the max is 200, so a raw 300 becomes 200 + 100 × 0.6 = 260. The right side
	 * mirrors this with negative values.
	 */
	public final int getDragOffset() {
		int newOffset = downOffset+deltaX;
		//拖动阻力处理
		if (slideMode==0) {
            int leftMaxOffset = leftPadding+getLeftViewRight(leftViewId);
            int rightMaxOffset = rightPadding+getRightViewWidthOffset(rightViewId);
            if (newOffset > leftMaxOffset) {
                newOffset = (int) (leftMaxOffset + (newOffset - leftMaxOffset) * resistance);
            } else if (-newOffset > rightMaxOffset) {
                newOffset = -(int) (rightMaxOffset + (-newOffset - rightMaxOffset) * resistance);
            }
		}

		return newOffset;
	}

    /**
     * 移动内容视图，并设置左右两侧背景
     * @param delta
     */
	public final void offsetContent(int delta) {

		// autoScrolling is checked first. During a bounce the back views are shown on the side
		// opposite to normal sliding, and in slideMode 1 the bottom view is not moved.
		getContentView().offsetLeftAndRight(delta);
		contentOffset += delta;
        //自动回弹时设置背景
        if (this.autoScrolling) {
            if (contentOffset>0) {
                //左侧背景不可见
                View leftBack=getLeftBackView();
                if (leftBack!=null) {
                    leftBack.setVisibility(View.INVISIBLE);
                }
                View rightBack=getRightBackView();
                if (rightBack!=null) {
                    rightBack.setVisibility(View.VISIBLE);
                }
            }else if (contentOffset<0) {
                View leftBack=getLeftBackView();
                if (leftBack!=null) {
                    leftBack.setVisibility(View.VISIBLE);
                }
                //右侧背景不可见
                View rightBack=getRightBackView();
                if (rightBack!=null) {
                    rightBack.setVisibility(View.INVISIBLE);
                }
            }else if (contentOffset==0){
                View leftBack=getLeftBackView();
                if (leftBack!=null) {
                    leftBack.setVisibility(View.INVISIBLE);
                }
                //右侧背景不可见
                View rightBack=getRightBackView();
                if (rightBack!=null) {
                    rightBack.setVisibility(View.INVISIBLE);
                }
			}
        }else if (this.slideMode!=1) {
            if (contentOffset>0) {
                View leftBack=getLeftBackView();
                if (leftBack!=null) {
                    leftBack.setVisibility(View.VISIBLE);
                }
                //右侧背景不可见
                View rightBack=getRightBackView();
                if (rightBack!=null) {
                    rightBack.setVisibility(View.INVISIBLE);
                }
            }else if (contentOffset<0) {
                //左侧背景不可见
                View leftBack=getLeftBackView();
                if (leftBack!=null) {
                    leftBack.setVisibility(View.INVISIBLE);
                }
                View rightBack=getRightBackView();
                if (rightBack!=null) {
                    rightBack.setVisibility(View.VISIBLE);
                }
            }else if (contentOffset==0){
                View leftBack=getLeftBackView();
                if (leftBack!=null) {
                    leftBack.setVisibility(View.INVISIBLE);
                }
                //右侧背景不可见
                View rightBack=getRightBackView();
                if (rightBack!=null) {
                    rightBack.setVisibility(View.INVISIBLE);
                }
            }
        }else if (this.slideMode==1) {
			if (contentOffset>0) {
                //右侧背景不可见
				getLeftBackView().setVisibility(View.VISIBLE);
                getRightBackView().setVisibility(View.INVISIBLE);
				// The bottom view trails the content by the left view's right edge, clamped below.
				// With width 1000, left view right 200 and left content left 0, the limit is -800,
				// and contentOffset 500 shifts the bottom view to 300.
				int newOffset=contentOffset-getLeftViewRight(leftViewId);

				int limitWidth=-(getWidth()-(findCachedView(leftViewId).getRight()-findCachedView(leftContentId).getLeft()));
				if (newOffset<limitWidth) {
					newOffset=limitWidth;
				}
				delta=newOffset-secondaryOffset;
				getBottomView().offsetLeftAndRight(delta);
				secondaryOffset=newOffset;
			}else if (contentOffset<0) {
                //左侧背景不可见
				getLeftBackView().setVisibility(View.INVISIBLE);
				getRightBackView().setVisibility(View.VISIBLE);
				// This mirrors the left case: the content offset plus the right view's width
				// offset, clamped above by the limit.
				int newOffset=contentOffset+getRightViewWidthOffset(rightViewId);

				int limitWidth=getWidth()-(findCachedView(rightContentId).getRight()-findCachedView(rightViewId).getLeft());
				if (newOffset>limitWidth) {
					newOffset=limitWidth;
				}

				delta=newOffset-secondaryOffset;
				getBottomView().offsetLeftAndRight(delta);
				secondaryOffset=newOffset;
			}else if (contentOffset==0){
                //右侧背景不可见
				getLeftBackView().setVisibility(View.INVISIBLE);
				getRightBackView().setVisibility(View.INVISIBLE);

				// Closing moves the bottom view back by its whole recorded shift.
				delta=-secondaryOffset;
				getBottomView().offsetLeftAndRight(delta);
				secondaryOffset=0;
			}

		}
	}

	/**
	 * 菜单切换
	 * @param side
	 */
	public void slideTo(int side) {
		// The sign of side picks the side: negative opens the right side, positive the left, 0
		// closes. The jump is immediate, without animation.
		this.mode=side;
		stopAutoScroll();
        stopAutoScroll();
		// sliding true jumps straight to the target, and ignoreSlideMode true keeps the mode just
		// set.
		this.snapToTarget(true, true);
	}

	public final void settleAfterTouch() {
		//回弹到目标状态
		stopAutoScroll();
		snapToTarget(true,false);
	}

    /**
     * 停止自动滚动
     */
	public final void stopAutoScroll() {
		removeCallbacks(autoScrollTask);
        //自动回弹中则取消
		if (bounceScroller!=null&&!bounceScroller.isFinished()) {
			bounceScroller.abortAnimation();
			finishAutoScroll();
		}
	}

    public final void finishAutoScroll(){
        View view=findCachedView(hiddenLeftId);
        if (view!=null) {
            view.setVisibility(View.VISIBLE);
        }
        view=findCachedView(hiddenRightId);
        if (view!=null) {
            view.setVisibility(View.VISIBLE);
        }
        autoScrolling =false;
    }

    /**
     * 自动滚动
     */
	public Runnable autoScrollTask=new Runnable() {
		@Override
		public void run() {
			stopAutoScroll();
			mode=0;
			stopAutoScroll();
			snapToTarget(true,true);
            if (bounceScroller == null) {
                bounceScroller = new Scroller(getContext(), new CycleInterpolator(1f));
            }

            autoScrolling = true;

            View view=findCachedView(hiddenLeftId);
            if (view!=null) {
                view.setVisibility(View.GONE);
            }
            view=findCachedView(hiddenRightId);
            if (view!=null) {
                view.setVisibility(View.GONE);
            }

            int viewWidth=0;
            if (autoScrollViewId > 0) {
                viewWidth=widthCache.get(autoScrollViewId);
                if (viewWidth==0) {
                    view = findCachedView(autoScrollViewId);
                    viewWidth = view == null ? 0 : view.getWidth();
                    if (viewWidth != 0) {
                        widthCache.put(autoScrollViewId, viewWidth);
                    }
                }
            }
            bounceScroller.startScroll(0, 0, viewWidth, 0, autoScrollDuration);
            invalidate();
		}
	};


	/**
	 * When ignoreSlideMode is false and no bounce runs, the mode comes from the drag offset.
	 * slideMode 1 opens past a third of the width: with width 900, 301 opens and 300 closes.
	 * slideMode 0 opens only at the full open offset: with an offset of 200, 199 closes and 200
	 * opens, and a side whose open offset is 0 never opens. Animated snaps take the distance's
	 * share of the width times snapDuration, at least 100 ms: 300 of 1000 with 600 gives 180 ms.
	 */
	public final void snapToTarget(boolean ignoreSlideMode, boolean sliding) {
		int newOffset;

		if (!ignoreSlideMode&&!autoScrolling) {
			int safeOffset=getDragOffset();
			int sign = safeOffset<0?-1:safeOffset>0?1:0;
			if (slideMode==1) {
				if (safeOffset<0) {
					int width=getWidth();
					mode=-safeOffset>width/3?-1:0;
				}else if (safeOffset>0) {
					int width=getWidth();
					mode=safeOffset>width/3?1:0;
				}else {
					mode=0;
				}
				settleType = mode==0?0:2;
			
			}else {
				if (safeOffset<0) {
					int rightOpenOffset=-(rightPadding+getRightViewWidthOffset(rightViewId));
					mode=rightOpenOffset==0||safeOffset>rightOpenOffset?0:-1;
				}else if (safeOffset>0) {
					int leftOpenOffset=leftPadding+getLeftViewRight(leftViewId);
					mode=leftOpenOffset==0||safeOffset<leftOpenOffset?0:1;
				}else {
					mode=0;
				}
				settleType = mode==0?0:1;
			}
			lastDirection=sign;
		}

		newOffset=getTargetOffset();
		int changeOffset=newOffset-contentOffset;

		if (changeOffset==0||sliding) {
			scroller.abortAnimation();
			offsetContent(changeOffset);
		}else {
			//计算动画时长
			int duration = Math.max(100, Math.abs((int) (changeOffset * 1.0f / getWidth() * snapDuration)));

			scroller.startScroll(contentOffset,0,changeOffset,0,duration);
			invalidate();
		}

	}

	/**
	 * slideMode 1 targets plus or minus the full width. slideMode 0 computes each side's open
	 * offset once, while its sentinel sign remains.
	 */
	public final int getTargetOffset() {
		int newOffset;
		if (slideMode==1) {
			if (mode<0) {
				newOffset=-getWidth();
			}else if (mode>0) {
				newOffset=getWidth();
			}else {
				newOffset=0;
			}
		}else {
			if (mode<0) {
				if (rightLimit>0) {
					rightLimit=-(rightPadding+getRightViewWidthOffset(rightViewId));
				}
				newOffset=rightLimit;
			}else if (mode>0) {
				if (leftLimit<0) {
					leftLimit=leftPadding+getLeftViewRight(leftViewId);
				}
				newOffset=leftLimit;
			}else {
				newOffset=0;
			}
		}
		return newOffset;
	}

	/**
	 * Lookups go through this view's findViewById, so the ids must belong to descendants.
	 */
	public final View findCachedView(int viewId){
		View view=null;
        if (viewId>0) {
            view=viewCache.get(viewId);
            if (view==null) {
                view=findViewById(viewId);
                viewCache.put(viewId, view);
            }
        }
		return view;
	}

	/**
	 * The view's right edge in its parent's coordinates, or 0 when the id is unset or not found.
	 */
	public final int getLeftViewRight(int viewId) {
		int offset=0;
		if (viewId>0) {
			View view=findCachedView(viewId);
			if (view!=null) {
				offset=view.getRight();
			}
		}
		return offset;
	}

	/**
	 * The distance from the view's left edge to this view's width: a width of 1000 with a left of
	 * 800 gives 200; it is 0 when the id is unset or not found.
	 */
	public final int getRightViewWidthOffset(int viewId) {
        int offset;
        if (viewId >0) {
            View view=findCachedView(viewId);
            if (view!=null) {
                offset = getWidth() - view.getLeft();
            }else {
                offset = 0;
            }
        }else {
            offset=0;
        }
		return offset;
	}

	/**
	 * Cached child 1, cleared by resetState; null while there are fewer than two children.
	 */
	public final View getContentView() {
		if (this.topView==null) {
			if (getChildCount()==2) {
				this.topView=getChildAt(1);
			}
		}
		return this.topView;
	}

	/**
	 * Cached child 0; resetState does not clear it.
	 */
	public final View getBottomView() {
		if (this.bottomView==null) {
			this.bottomView=getChildAt(0);
		}
		return this.bottomView;
	}

	/**
	 * Falls back to the header view when no separate back view is found; the right side does the
	 * same.
	 */
	public final View getLeftBackView(){
		View backView=findCachedView(leftBackId);
		if (backView==null) {
			backView=findCachedView(leftViewId);
		}
		return backView;
	}

	public final View getRightBackView(){
		View backView=findCachedView(rightBackId);
		if (backView==null) {
			backView=findCachedView(rightViewId);
		}
		return backView;
	}

	/**
	 * Content view, open limits and cached width are recomputed after the next measure or layout;
	 * the view cache and bottom view are kept.
	 */
	public final void resetState(){
		topView=null;
		leftLimit =-1;
        rightLimit =1;
        widthCache.clear();
	}
}
