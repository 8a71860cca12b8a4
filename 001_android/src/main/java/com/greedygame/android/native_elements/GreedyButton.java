/*
 * A button that fetches an ad unit in the background and, on touch-down, opens an engagement
 * screen for it. Each fetch checks that the agent is initialised, re-shows the button if the unit
 * is already held, and otherwise cancels any live request and queues an AdRequestJob. The job's
 * callback hops to the UI thread through the activity, stores the returned BannerContent, loads
 * its web URL into the shared EngageWebView and, unless layout is overridden, sizes and places the
 * button from it. An activity must come from the constructor's context or setActivity before a
 * result arrives or the button is pressed.
 */
package com.greedygame.android.native_elements;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.greedygame.android.AdHeadActivity;
import com.greedygame.android.ads_head.BannerContent;
import com.greedygame.android.ads_head.GifImageView;
import com.greedygame.android.ads_head.IFloatAdInterface;
import com.greedygame.android.ads_head.webview.EngageWebView;
import com.greedygame.android.exceptions.AgentInitNotCalledException;
import com.greedygame.android.helper.GlobalSingleton;
import com.greedygame.android.jobqueue.GreedyJobManager;
import com.greedygame.android.jobs.AdRequestJob;
import com.greedygame.android.logger.GGLogger;
import com.path.android.jobqueue.Params;

import java.io.UnsupportedEncodingException;

public class GreedyButton extends Button implements IFloatAdInterface{

	  /**
	   * Callback for getIncent; onDone(true) follows a fetched banner being applied.
	   */
	  public interface IncentLoadedInterface {
		    public void onDone(boolean b);
		  }
	  public enum AnimationOptions
		{
		DEFAULT,
		SLIDEFROMLEFT,
		SLIDEFROMTOP,
		FADEIN
		}
	  private AnimationOptions animation = AnimationOptions.DEFAULT;
	  
	  @Override
	public boolean onTouchEvent(MotionEvent event) {

			final int action = event.getAction();
			switch (action)
			{
				// Only the initial press opens the window; the event still reaches the superclass
				// so normal button handling runs.
				case MotionEvent.ACTION_DOWN:
					showEngagementWindow();
			}
		
		return super.onTouchEvent(event);
	}

	  public GreedyButton openedFloatAdLayout = null;
	  private GifImageView bannerView = null;
	  /**
	   * Starts as an empty BannerContent so the cached-unit check and showEngagementWindow have an
	   * object to read before any fetch finishes.
	   */
	  private BannerContent bannerContent = null;

	  private FrameLayout.LayoutParams params;
	  private boolean isAttemptRemove = false;
	  private String unitId = null;
	  private Activity activity = null;
	  private boolean initialized = false;

	  private IncentLoadedInterface iLI = null;

	  private EngageWebView engageWebView = null;
	  public GreedyButton(Context context) {
		    super(context);
		    if(engageWebView == null){
		    	engageWebView = (EngageWebView.getInstanceWithContext(context));
		    }

		    // Fill-parent defaults; the fetch callback overwrites size, gravity and margins unless
		    // isOveride is set.
		    params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
		        FrameLayout.LayoutParams.FILL_PARENT);
		    if (bannerContent == null) {
			      bannerContent = new BannerContent();
			    }
		    // A context that is not an Activity fails the cast; activity then stays null and
		    // setActivity must be called before a result arrives or the button is pressed.
		    try{
		    	activity = (Activity)context;
		    }catch(Exception ex){
		    	GGLogger.getLogger().e("Please use setActivity(activity)", ex);
		    }
		  }


		public GreedyButton(Context context, AttributeSet attrs) {
		    super(context, attrs);
		    if(engageWebView == null){
		    	engageWebView = (EngageWebView.getInstanceWithContext(context));
		    }
		    
		    GGLogger.getLogger().i("FloatAdLayout(Context context, AttributeSet attrs)");
		    if (bannerContent == null) {
		      bannerContent = new BannerContent();
		    }
		    // Inflated from XML, the attribute layout is kept, so a fetch does not resize or move
		    // the button unless a later call clears this flag.
		    isOveride = true;
		    params = new FrameLayout.LayoutParams(context, attrs);
		    
		    try{
		    	activity = (Activity)context;
		    }catch(Exception ex){
		    	GGLogger.getLogger().e("Please use setActivity(activity)", ex);
		    }
		  }
		@Override
		public void setActivity(Activity act) {
			this.activity = act;
		}
		private AdRequestJob f_task = null;
		/**
		 * When true the fetch callback leaves params alone; fetchHeadAd(String) clears it,
		 * fetchHeadAd(String, boolean) sets it, and getIncent and the coordinate overload keep its
		 * current value.
		 */
		private boolean isOveride = false;
		
		/**
		 * Stores the callback, then takes the coordinate overload's path with -1 offsets, which
		 * are ignored.
		 */
		public void getIncent(String _unitId, final IncentLoadedInterface ILInterface) throws AgentInitNotCalledException
		{
			this.iLI = ILInterface;
			isAttemptRemove = false;
		    unitId = _unitId;
		    if (GlobalSingleton.getInstance().getContext() == null) {
		      Throwable t = new Throwable("call this function after GreedyGameAgent's init method");
		      throw new AgentInitNotCalledException("GreedyGameAgent's init is not called", t);
		    }
		    fetchHeadAd(unitId, -1, -1);
		}
		@Override
		public void fetchHeadAd(String _unitId) throws AgentInitNotCalledException {
			isAttemptRemove = false;
			isOveride = false;
		    unitId = _unitId;
		    if (GlobalSingleton.getInstance().getContext() == null) {
		      Throwable t = new Throwable("call this function after GreedyGameAgent's init method");
		      throw new AgentInitNotCalledException("GreedyGameAgent's init is not called", t);
		    }
		    fetchHeadAd(unitId, -1, -1);
		  }

		@Override
		public void fetchHeadAd(String _unitId, boolean _isOveride) throws AgentInitNotCalledException {
			isAttemptRemove = false;
			isOveride = _isOveride;
			unitId = _unitId;
			if (GlobalSingleton.getInstance().getContext() == null) {
				Throwable t = new Throwable("call this function after GreedyGameAgent's init method");
				throw new AgentInitNotCalledException("GreedyGameAgent's init is not called", t);
			}
			fetchHeadAd(unitId, -1, -1);
		}
		
		  @Override
		  public void fetchHeadAd(String _unitId,final int diX,final int diY) 
					  throws AgentInitNotCalledException 
		  {
			  isAttemptRemove = false;
			    unitId = _unitId;
			    if (GlobalSingleton.getInstance().getContext() == null) {
			      Throwable t = new Throwable("call this function after GreedyGameAgent's init method");
			      throw new AgentInitNotCalledException("GreedyGameAgent's init is not called", t);
			    }
			    GGLogger.getLogger().i("[4.0] FetchHeadAd - " + unitId + " with "+diX+","+diY +", previous unitId="+ bannerContent.getUnitId());
			    // A repeat request for the unit already held only re-shows the button; no job is
			    // queued and iLI is not called again.
			    if (unitId.equals(bannerContent.getUnitId()))
			    {
			    	
				      GGLogger.getLogger().i("[4.1] FetchHeadAd - " + unitId + " isCached");
				      if (getVisibility() != View.VISIBLE) {
				    	  	setVisibility(View.VISIBLE);
				      }
			    }
			    else
			    {
			    	// Only one request is live at a time; a running or pending one is cancelled
			    	// before the new one is queued.
			    	if(f_task != null && (f_task.getStatus() == AdRequestJob.RUNNING 
			                || f_task.getStatus() == AdRequestJob.PENDING)) 
			    	  	{
			    	  		f_task.cancel();
			    	  	}
				      try {
				    	  Params param = new Params(20);
				          param.setPersistent(false);

				          f_task = new AdRequestJob(unitId,
				              (new AdRequestJob.OnUnitTaskDone2() {
				              
				                @Override
				                public void onDone(final BannerContent _bannerContent) {
				                  
				                  GGLogger.getLogger().i("[4.2.2] Button" + _bannerContent);
				                  // Though a Thread, it is handed to runOnUiThread as a Runnable,
				                  // so run executes on the UI thread and no new thread starts.
				                  Thread bannerCreator = new Thread() {
				                  
				                    @Override
				                    public void run() {
				                      // Marked even when the result is null or discarded.
				                      initialized = true;
				                      if (_bannerContent == null ) return;
				                      
				                      // removeAllHeadAd ran after this request started, so the
				                      // late result is dropped and the button stays hidden.
				                      if (isAttemptRemove) return; 
				                      bannerContent = _bannerContent;
				                      GGLogger.getLogger().i("JORDAN1 : "+ bannerContent.toString());
				                      
				                      if (bannerView == null) {
				                        bannerView = new GifImageView(getContext());
				                      }
				                      
				                     engageWebView.loadUrl(bannerContent.getWebUrl());
				                     engageWebView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
					                          FrameLayout.LayoutParams.FILL_PARENT));
				                     
				                      // The other overloads pass -1, -1, so offsets apply only
				                      // when a caller gives a positive value; for diX=0, diY=30
				                      // setdiXY(0, 30) is still called.
				                      if(diX > 0 || diY > 0)
				                    	  bannerContent.setdiXY(diX, diY);
				                      
				                      // Places the button from the top-left with the banner's
				                      // size; for a banner at x=10, y=40 the margins become 10 and
				                      // 40.
				                      if(!isOveride)
				                      {
					                      params.width = bannerContent.getWidth();
					                      params.height = bannerContent.getHeight();
					                      params.gravity = Gravity.TOP | Gravity.LEFT; // top-left by default
					                      params.leftMargin = bannerContent.getX();
					
					                      params.topMargin = bannerContent.getY();
					                      setLayoutParams(params);
				                      }
				                      
				                      
				                      bannerView.setFromFile(bannerContent.getLocalPath());
				                      // Reached only on the success path; null or discarded
				                      // results leave iLI uncalled.
				                      if (iLI != null)
				                        iLI.onDone(true);
				                    }
				                  };
				                 
				                  activity.runOnUiThread(bannerCreator);
				                }
				              }), param);
				          GreedyJobManager.getInstance().addJobInBackground(f_task);
				        } catch (UnsupportedEncodingException e) {
				          // Nothing is queued here, though an earlier request may already have
				          // been cancelled above.
				          e.printStackTrace();
				        }
			    }
		  }
	  

		  /**
		   * Launches AdHeadActivity with the current banner's local path, web URL and unit id,
		   * marked as non-float; before a fetch completes these come from the initial empty
		   * BannerContent.
		   */
		  public void showEngagementWindow() {
		    GGLogger.getLogger().i( "[4.2.3] showing EngWindow" + bannerContent.toString());
		    openedFloatAdLayout = this;
		    //  Creating intent for engagement

		    Intent i = new Intent(getContext(), AdHeadActivity.class);
		    i.putExtra("localpath", bannerContent.getLocalPath());

		    i.putExtra("url", bannerContent.getWebUrl());

		    i.putExtra("unit_id", bannerContent.getUnitId());

		    i.putExtra("isFloat", false);

		    // initializing the engagement window

		    activity.startActivity(i);
		  }


		
		  @Override
		  public void removeAllHeadAd() {
			  // Set first so a callback already scheduled discards its result even if cancel comes
			  // too late.
			  isAttemptRemove = true;
			  if (f_task != null
		              && (f_task.getStatus() == AdRequestJob.RUNNING
		              || f_task.getStatus() == AdRequestJob.PENDING)) {
		      f_task.cancel();
		    }
		    show(false);
		  }
		  /**
		   * Visibility changes only when it differs; hiding uses GONE so the button also gives up
		   * its layout space.
		   */
		  public void show(boolean visible) {
			    if (visible) {
			      if (getVisibility() != View.VISIBLE) {
			        setVisibility(View.VISIBLE);
			      }
			    } 
			    else
			    {
			      if (getVisibility() != View.GONE) {
			        setVisibility(View.GONE);
			      }
			    }
			  }
		

}
