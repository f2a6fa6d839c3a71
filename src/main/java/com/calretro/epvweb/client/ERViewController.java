/*
 * Turns pointer, wheel and touch input into actions on an ERViewMobile view and the EPVWeb host.
 * UpdateTouch and TimestampTouch record up to three touches in ERTouch slots, in raw pixels and in
 * normalized and reoriented spaces. The gesture handlers then read those slots and act according
 * to the view's display mode. Clicks wait on a GWT timer so that a second tap can turn them into a
 * double click. m_fLastDistance and m_LastCenter carry pinch and pan state between drag calls: a
 * down event sets the distance to -1, so the next drag only records a baseline, and TouchEnd
 * clears the dragging flags and the cached ruler hit.
 */
package com.calretro.epvweb.client;

import com.calretro.epvweb.shared.Vector3f;
import com.google.gwt.user.client.Timer;

public class ERViewController {
  ERViewMobile view;
  EPVWeb host;
  public boolean bTouching=false; 

  /**
   * Times in milliseconds: a click must end within fClickTime of its timestamp, and a second tap
   * must come before the fDoubleClickTime timer fires.
   */
  static float fClickTime = 200;
  static float fDoubleClickTime = 500;
  /**
   * Tolerances and step sizes here are in inches and are multiplied by view.m_fPPI, so gestures
   * cover the same physical distance on any screen density.
   */
  static float fClickTolerance = 0.12f;
  static float fScrollTolerance= 0.75f;
  static float fScrollStepSize = 0.18f;
  static float fSwipeTime = 500;
  /**
   * Zoom sensitivity as a fraction of the framebuffer height: a vertical drag of that many pixels
   * changes the zoom by a factor of e.
   */
  static float fZoomScaler = 0.10f;
  boolean m_bWaitingForDoubleClick=false;
  boolean m_bDoubleClicked=false;

  public static int MAXTOUCHES=3;
  /**
   * Slots are created in the constructor, so every index below MAXTOUCHES is non-null and is
   * reused for each gesture.
   */
  ERTouch m_Touches[]=new ERTouch[MAXTOUCHES];

  float m_fLastScrollPos;
  Vector3f m_LastCenter;
  float m_fLastDistance;

  public ERViewController(ERViewMobile _view,EPVWeb _host)
  {
    view=_view;
    host=_host;
    // Registers this controller with the view before the touch slots exist.
    view.SetUI(this);

    for(int i=0;i<MAXTOUCHES;i++)
      m_Touches[i]=new ERTouch();
  }

  public boolean IsActive()
  {
    // True while the first touch is dragging, or for about 400 ms after a wheel event in the
    // selector modes.
    return (m_Touches[0].bDragging || m_bWheeling);
  }

  /* steps through the series by the scrolled distance
   */   
  void ScrollSeries(float scrollpos)
  {
    // Example: at 100 PPI the threshold is 18 px; a delta of +45 gives floor(45/18)=2 and signum
    // -1, so two steps backwards. The 9 px remainder is dropped because the baseline jumps to
    // scrollpos, while moves under the threshold keep accumulating.
    float threshold=fScrollStepSize*view.m_fPPI; //step size in inches
    float delta=scrollpos-m_fLastScrollPos;
    if(Math.abs(delta)>threshold) {
      int signum=delta<0?1:-1;
      int steps=signum*(int)Math.floor(Math.abs(delta)/threshold);

      view.StepSeries(steps);

      m_fLastScrollPos=scrollpos;
    }
  }

  /* ruler edit mode
   */   
  public boolean bRulerMode=false;
  /**
   * While bRulerMode is true, a single left or touch drag redraws the ruler from the down point to
   * the current point instead of panning.
   */
  void BlinkingRuler()
  {
    bRulerMode=true;
  }

  void StaticRuler()
  {
    bRulerMode=false;
  }

  //
  //event interface
  //
  public void OnDoubleClickTimer()
  {
    // Runs when the double-click window expires, even if the second tap came earlier, so the
    // double-click action always fires after the full delay.
    if(m_bDoubleClicked)PerformDoubleClick();
    else PerformSingleClick();
    m_bWaitingForDoubleClick=false;
  }

  public void SingleClick()
  {
    //are we swiping?
    Vector3f swipe=new Vector3f(0,0,0);
    boolean bSwiping=false;
    boolean bClicking=false;

    //is it a swipe?
    long passed_global=view.m_GlobalTimeStamp.Elapsed();
    // The difference between the current elapsed time and the touch's global_ms, which
    // TimestampTouch feeds in, measures how long the touch lasted.
    if(passed_global-m_Touches[0].global_ms<fSwipeTime){
      bSwiping=true;
      swipe=m_Touches[0].Current(3).sub(m_Touches[0].Down(3));
    }

    //is it a single click?
    if(passed_global-m_Touches[0].global_ms<fClickTime 
        && m_Touches[0].bClicking)bClicking=true;

    if(bClicking){
      if(m_bWaitingForDoubleClick) //were we waiting? then this must be a double click
      {
        m_bDoubleClicked=true;
        m_bWaitingForDoubleClick=false;
      }
      else {
        //does not seem to be a double click... yet
        m_bDoubleClicked=false;
        //start waiting for second tap
        m_bWaitingForDoubleClick=true;
        //if there is no second click before the timer fires, it is a single click
        Timer timer = new Timer() {
          public void run() {
            OnDoubleClickTimer();
          }
        };

        timer.schedule((int) fDoubleClickTime);
      }
    }
    else if(bSwiping) {
      switch(view.m_DisplayMode){      

        case DMSeriesSelect:
          {
            if(swipe.x<-1.5f && Math.abs(swipe.y)<0.5f){
            } 
          }
          break;
        case DMSlice:
          break;
        default:
          {
            if(swipe.x<-1.5f && Math.abs(swipe.y)<0.5f){
            }
          }
          break;
      }
    }
    else StaticRuler();   
  }

  boolean bRightClick=false;
  /**
   * Returns a hot-spot code for raw pixel coordinates in slice mode: 40 ruler, 55 the active PIP,
   * 50 another PIP, 60 and 65 the upper-left and upper-right corners, 30 top, 20 left, 25 right,
   * 35 bottom edge, otherwise 0. Ruler and PIP are tested before the edge bands, so they win where
   * they overlap.
   */
  public int OnHotSpot(float x,float y)
  {
    if(!view.ValidViewport())return 0;

    switch(view.m_DisplayMode)
    {
      case DMSlice:
        {
          Vector3f coordsProj=new Vector3f();
          // Maps pixels to -1..1 with y pointing up, as in UpdateTouch slot 1.
          coordsProj.x=(x-view.m_nFBWidth/2)/(view.m_nFBWidth/2);
          coordsProj.y=-(y-view.m_nFBHeight/2)/(view.m_nFBHeight/2);
          coordsProj.z=0;

          int ruler=view.m_pRuler.IsProjPointOn(coordsProj,bTouching);
          if(ruler>=0)return 40; //ruler

          ERViewMobile.EPIPPosition PIPClick=view.CoordsInPIP(coordsProj); 
          if(view.ValidPIP() && PIPClick!=ERViewMobile.EPIPPosition.PIP_NONE){
            if(view.m_PIPPos==PIPClick)return 55; //enlarged PIP
            else return 50; //PIP
          }

          //some hot spots
          if(y<fScrollTolerance*view.m_fPPI){
            if(x<fScrollTolerance*view.m_fPPI) return 60; //touch left upper corner
            else if(view.m_nFBWidth-x<fScrollTolerance*view.m_fPPI)return 65; //touch right upper corner
            else return 30; //touch top edge
          }

          else if(x<fScrollTolerance*view.m_fPPI) return 20; //touch left edge
          else if(view.m_nFBWidth-x<fScrollTolerance*view.m_fPPI)return 25; //touch right edge
          else if(view.m_nFBHeight-y<fScrollTolerance*view.m_fPPI)
          {
            return 35; 
          } //touch bottom edge
        }
      default:
    }

    return 0;
  }


  public void PerformSingleClick()
  {
    if(!view.ValidViewport())return;
    switch(view.m_DisplayMode) 
    {
      case DMSeriesSelect:
        {
          float fHeaderHeight=0.0f;
          Vector3f clickpos=m_Touches[0].Current(1);

          if(clickpos.y>1-fHeaderHeight)
            host.ToggleReport();
          else
            view.SelectSeriesAt(clickpos);
        }
        break;
      case DMLocalizerSelect:
        {
          Vector3f clickpos=m_Touches[0].Current(1);      
          view.SelectLocalizerAt(clickpos);
        }
        break;
      case DMSlice:
        {
          // A ruler hit only arms ruler mode; the drag that follows does the editing.
          int ruler=view.m_pRuler.IsProjPointOn(m_Touches[0].Current(1),bTouching);
          if(ruler>=0){
            BlinkingRuler();
          }
          else {
            StaticRuler();

            ERViewMobile.EPIPPosition PIPClick=view.CoordsInPIP(m_Touches[0].Current(1)); 
            // Short-circuit order matters: ToPIPSelector is called only when the click lands on
            // the active PIP, and a false result lets the click fall through to the edge tests.
            if(view.m_PIPPos==ERViewMobile.EPIPPosition.PIP_NONE || view.m_PIPPos!=PIPClick || !view.ToPIPSelector()){ //a click on the active PIP opens the PIP selector

              //do we touch the edges?
              float x_pix=m_Touches[0].Down(2).x;
              float x_ogl=m_Touches[0].Down(3).x;
              // Distance in pixels from the nearer left or right edge, using the centered pixel
              // and normalized coordinates of the same point. Example, width 800, unrotated, x=40:
              // x_pix=-360, x_ogl=-0.9, 400-360=40 px.
              float x_pixfromedge=x_pix/x_ogl-Math.abs(x_pix);

              float y_pix=m_Touches[0].Down(2).y;
              float y_ogl=m_Touches[0].Down(3).y;
              float y_pixfromedge=y_pix/y_ogl-Math.abs(y_pix);

              if(x_pixfromedge<fScrollTolerance*view.m_fPPI){
                if(y_pixfromedge<fScrollTolerance*view.m_fPPI){
                  // A point near both a side and the top or bottom counts as a corner.
                  EPVWeb.ToStudyView();
                } //touch a corner, go to study view
                else {
                  // The sign of the normalized x tells the left edge from the right edge.
                  if(x_ogl<0)view.PrevSeries();
                  else view.NextSeries();
                }
              }
            }
          }
        }
        break;
      default:
    }
  }

  public void PerformDoubleClick()
  {
    if(!view.ValidViewport())return;
    switch(view.m_DisplayMode) 
    {
      case DMSeriesSelect:
        {
          Vector3f clickpos=m_Touches[0].Current(1);
          view.SelectSeriesAt(clickpos);
        }
        break;
      case DMSlice:
        if(bRightClick){
          view.InvertWindowLevel();
        }
        else {
          StaticRuler();

          ERViewMobile.EPIPPosition PIPClick=view.CoordsInPIP(m_Touches[0].Current(1)); 
          // Double-clicking a PIP toggles it: the active one is cleared, any other becomes active
          // and the help is hidden.
          if(PIPClick!=ERViewMobile.EPIPPosition.PIP_NONE){
            if(view.m_PIPPos==PIPClick)view.m_PIPPos=ERViewMobile.EPIPPosition.PIP_NONE;
            else {
              view.m_PIPPos=PIPClick;
              host.help.HideHelp(false);
            }
          }
          else 
          {
            //do we touch the edges?
            float x_pix=m_Touches[0].Down(2).x;
            float x_ogl=m_Touches[0].Down(3).x;
            float x_pixfromedge=x_pix/x_ogl-Math.abs(x_pix);

            float y_pix=m_Touches[0].Down(2).y;
            float y_ogl=m_Touches[0].Down(3).y;
            float y_pixfromedge=y_pix/y_ogl-Math.abs(y_pix);

            int ruler=view.m_pRuler.IsProjPointOn(m_Touches[0].Current(1),bTouching);
            // A side band is checked before the top or bottom band, so a corner flips in x only;
            // the ruler and image resets apply only away from the edges.
            if(x_pixfromedge<fScrollTolerance*view.m_fPPI) view.FlipX();//touch left or right edge
            else if(y_pixfromedge<fScrollTolerance*view.m_fPPI) view.FlipY();
            else if(ruler>=0)view.ResetRuler();
            else view.ResetImageView();
          }
        }
      default:
    }
  }

  boolean m_bWheeling=false;
  public void ScrollWheelHandler(int fixX,int fixY,int dy)
  {
    if(!view.ValidViewport())return;

    StaticRuler();
    switch(view.m_DisplayMode)
    {
      case DMSeriesSelect:
      case DMLocalizerSelect:
        {
          m_bWheeling=true;
          // The selector scrolls by 0.05 normalized units per wheel unit, and m_bWheeling keeps
          // IsActive true until the timer clears it after 2*fClickTime ms.
          Vector3f delta=new Vector3f(0,dy*0.05f,0);
          view.ScrollSelector(delta);

          //clear the wheeling flag after a short delay
          Timer timer = new Timer() {
            public void run() {
              m_bWheeling=false;
            }
          };

          timer.schedule(2*(int) fClickTime);
        }
        break;
      case DMSlice:
        // In slice mode the wheel magnitude is ignored: each event steps the series by exactly
        // one.
        if(dy>0)dy=1;
        if(dy<0)dy=-1;
        view.StepSeries(dy);
        break;
      default:
    }
  }

  /**
   * Ruler point under the drag's down position, looked up once per gesture. -1 means not yet
   * tested, other negatives mean no ruler, and -2 marks a rotation in progress so later calls keep
   * rotating.
   */
  int rulerPoint=-1;
  //nWhichButtons: mouse button mask (1 left, 2 right, 4 middle), -1 if touch input
  public void SingleDrag(int nWhichButtons)
  {
    if(!view.ValidViewport())return;

    Vector3f delta;

    switch(view.m_DisplayMode)
    {
      case DMSeriesSelect:
      case DMLocalizerSelect:

        // Selector modes scroll by the normalized movement since the previous sample.
        delta=m_Touches[0].Current(1).sub(m_Touches[0].Previous(1));
        view.ScrollSelector(delta);
        break;
      case DMSlice:
        {
          //distances of the down point from the edges
          float x_pix=m_Touches[0].Down(2).x;
          float x_ogl=m_Touches[0].Down(3).x;
          float x_pixfromedge=x_pix/x_ogl-Math.abs(x_pix);

          float y_pix=m_Touches[0].Down(2).y;
          float y_ogl=m_Touches[0].Down(3).y;
          float y_pixfromedge=y_pix/y_ogl-Math.abs(y_pix);

          if(rulerPoint==-1){
            rulerPoint=view.m_pRuler.IsProjPointOn(m_Touches[0].Down(1),bTouching);
          }

          // Any input other than the left button or touch leaves ruler mode.
          if(nWhichButtons!=1 && nWhichButtons!=-1)StaticRuler();

          if(nWhichButtons==4){ //middle
            float scrollpos=m_Touches[0].Current(2).y;
            ScrollSeries(scrollpos);
          }
          else if(nWhichButtons==3){//left and right
            //fixed center
            delta=new Vector3f(0,0,0);
            Vector3f fixpoint = m_Touches[0].Down(1).cpy();
            // First call after a down event only stores the down point as the zoom center and
            // leaves the switch; zooming starts with the next sample.
            if(m_fLastDistance<0)
            {
              m_fLastDistance=1;
              m_LastCenter=fixpoint.cpy();
              break;
            }

            //zoom by the vertical screen movement
            float dy=m_Touches[0].Current(0).y-m_Touches[0].Previous(0).y;
            // Example: height 1000 px and a 10 px move down gives exp(-10/100)=0.905, a zoom out;
            // moving up zooms in.
            float factor=(float)java.lang.Math.exp(-dy/(fZoomScaler*view.m_nFBHeight));

            view.PanAndZoom(delta,m_LastCenter,factor);
          }
          else if(nWhichButtons==2){//right button
            delta=m_Touches[0].Current(2).sub(m_Touches[0].Previous(2));
            // Window/level change is the pixel movement divided by the framebuffer width, so a
            // full-width drag changes it by 1.
            delta.scl(1.0f/view.m_nFBWidth);
            view.ChangeWindowLevel(delta);
          }
          else if(nWhichButtons==1 || nWhichButtons==-1){
            // A drag that starts in the left or right band scrolls through the series and bypasses
            // the ruler and pan handling.
            if(x_pixfromedge<fScrollTolerance*view.m_fPPI){
              StaticRuler();
              float scrollpos=m_Touches[0].Current(2).y;
              ScrollSeries(scrollpos);
              return;
            }
            else if(rulerPoint<0 && y_pixfromedge<fScrollTolerance*view.m_fPPI) //drag along the top or bottom edge for rotation
            {
              StaticRuler();
              view.ChangeViewportRotation(m_Touches[0].Previous(1),m_Touches[0].Current(1));
              rulerPoint=-2;
              return;
            }

            //true delta, different x,y fixed center
            Vector3f newCenter=m_Touches[0].Current(1);
            // Baseline for panning; the first sample after a down event sets it and moves nothing.
            if(m_fLastDistance<0)
            {
              m_fLastDistance=1;
              m_LastCenter=newCenter.cpy();
              break;
            }

            delta=newCenter.sub(m_LastCenter);
            m_LastCenter=newCenter.cpy();          

            if(bRulerMode){
              view.SetRuler(m_Touches[0].Down(1),m_Touches[0].Current(1));
              return;
            }
            if(rulerPoint<0){
              // A touch drag (-1) off the ruler changes window/level, while a left-button drag
              // pans.
              if(nWhichButtons<0){
                delta=m_Touches[0].Current(2).sub(m_Touches[0].Previous(2));
                delta.scl(1.0f/view.m_nFBWidth);
                view.ChangeWindowLevel(delta);
                return;
              }
              else {

                float factor=1.0f;
                view.PanAndZoom(delta,newCenter,factor);
              }
            }
            else view.DragRuler(rulerPoint,delta);
          } //just one button?

        }
        break;
      default:
    }
  }


  public void DoubleDrag()
  {
    //fixed center
    if(rulerPoint<0){
      int rp1=view.m_pRuler.IsProjPointOn(m_Touches[0].Down(1),bTouching);
      int rp2=view.m_pRuler.IsProjPointOn(m_Touches[1].Down(1),bTouching);
      // IsProjPointOn returns a negative value on a miss, so the minimum is non-negative only when
      // both fingers start on the ruler.
      rulerPoint=Math.min(rp1,rp2);
    }
    if(rulerPoint>0){
      // With both fingers on ruler points the ruler is redrawn between them.
      view.SetRuler(m_Touches[0].Current(1),m_Touches[1].Current(1));
      return;
    }

    Vector3f newCenter=m_Touches[0].Current(1).add(m_Touches[1].Current(1)).mul(0.5f);
    float  newDistance=m_Touches[1].Current(1).sub(m_Touches[0].Current(1)).len();

    if(m_fLastDistance<0)
    {
      m_fLastDistance=newDistance;
      m_LastCenter=newCenter;
      return;
    }
    // Pinch ratio: if the finger distance grows from 0.4 to 0.5, the factor is 1.25. The midpoint
    // shift pans at the same time.
    float factor=newDistance/m_fLastDistance;
    Vector3f delta=newCenter.sub(m_LastCenter);

    switch(view.m_DisplayMode)
    {
      case DMSlice:
        {
          view.PanAndZoom(delta,newCenter,factor);
        }          
        break;
      default:
    }

    // Baselines advance in every display mode, even when no view change was applied.
    m_LastCenter=newCenter;
    m_fLastDistance=newDistance;
  }

  public void TrippleDrag()
  {
    Vector3f newCenter=m_Touches[0].Current(1).add(m_Touches[1].Current(1)).add(m_Touches[2].Current(1));
    newCenter.scl(1/3.0f);
    // Only the first two touches set the stored distance; the third affects only the center.
    float  newDistance=m_Touches[1].Current(1).sub(m_Touches[0].Current(1)).len();

    if(m_fLastDistance<0)
    {
      m_fLastDistance=newDistance;
      m_LastCenter=newCenter;
      return;
    }

    //pick the largest touch point for rotation
    Vector3f[] v = new Vector3f[3];
    Vector3f[] vp = new Vector3f[3];

    v[0]=m_Touches[0].Current(1).sub(newCenter);
    v[1]=m_Touches[1].Current(1).sub(newCenter);
    v[2]=m_Touches[2].Current(1).sub(newCenter);

    vp[0]=m_Touches[0].Previous(1).sub(m_LastCenter);
    vp[1]=m_Touches[1].Previous(1).sub(m_LastCenter);
    vp[2]=m_Touches[2].Previous(1).sub(m_LastCenter);

    float lmax=-1;
    int imax=-1;
    // The touch that moved most relative to the group center drives the rotation, from its
    // previous to its current offset.
    for(int i=0;i<3;i++)
    {
      float l=(v[i].sub(vp[i])).len();
      if(l>lmax){
        lmax=l;
        imax=i;
      }
    }
    view.ChangeViewportRotation(vp[imax],v[imax]);

    m_LastCenter=newCenter;
    m_fLastDistance=newDistance;
  }


  //react to live scrolling events
  //nWhich=0 registers the down event
  public void UpdateTouch(int nTouch,int nWhich,float x,float y,float z)
  {
    // Out-of-range touch indices or sample kinds are ignored; nWhich 0 is the down sample and the
    // click test reads sample 1.
    if(nTouch<0 || nTouch>=MAXTOUCHES)return;
    if(nWhich<0 || nWhich>2)return;

    if(view.m_DeviceType==ERViewMobile.EDeviceType.DT_IPHONE_RETINA){
      // Retina iPhones report coordinates at half the framebuffer resolution, so they are doubled.
      x*=2;
      y*=2;
    }

    //register
    m_Touches[nTouch].vCoords[nWhich][0].x=x;
    m_Touches[nTouch].vCoords[nWhich][0].y=y;
    m_Touches[nTouch].vCoords[nWhich][0].z=z;

    //SLICE view: map all points into OGL space,
    m_Touches[nTouch].vCoords[nWhich][1].x=(x-view.m_nFBWidth/2)/(view.m_nFBWidth/2);
    m_Touches[nTouch].vCoords[nWhich][1].y=-(y-view.m_nFBHeight/2)/(view.m_nFBHeight/2);
    m_Touches[nTouch].vCoords[nWhich][1].z=z;

    //map onto projection
    Vector3f tmp=new Vector3f();
    tmp.x=x-view.m_nFBWidth/2;
    tmp.y=-(y-view.m_nFBHeight/2);
    tmp.z=z;
    // Slot 2 holds centered pixels and slot 3 normalized coordinates, both passed through the
    // inverse orientation transform so they follow the displayed image orientation.
    m_Touches[nTouch].vCoords[nWhich][2]=view.m_InvOrientationTransform.tra(tmp);

    //map inverse projection
    m_Touches[nTouch].vCoords[nWhich][3]=view.m_InvOrientationTransform.tra(m_Touches[nTouch].vCoords[nWhich][1]);

    if(nWhich>0)
      m_Touches[nTouch].bDragging=true;

    //is it really a click?
    if(nWhich==1 && m_Touches[nTouch].bClicking){ 
      // Raw pixel distance between sample 1 and the down point; at 160 PPI a move over 19.2 px
      // cancels the click.
      float d=m_Touches[nTouch].vCoords[1][0].sub(m_Touches[nTouch].vCoords[0][0]).len();
      if(d>fClickTolerance*view.m_fPPI){
        m_Touches[nTouch].bClicking=false;
      }
    }

    //start down moment for touch in slice view, scrolling will be done here...
    if(nTouch==0 && nWhich==0){
      m_Touches[nTouch].bDragging=false;
      m_Touches[nTouch].bClicking=true;
      // A down on touch 0 resets dragging, arms the click and sets the scroll baseline to the
      // reoriented pixel y that ScrollSeries compares against.
      m_fLastScrollPos=m_Touches[nTouch].vCoords[nWhich][2].y;
    }

    //start down moment for touch in slice view, zooming and panning will be done here...
    if(nWhich==0)
    {
      // Any down invalidates pinch and pan state, so the next drag call records a baseline instead
      // of jumping.
      m_fLastDistance=-1;
    }
  }

  public void TimestampTouch(int nTouch)
  {
    if(nTouch<0 || nTouch>=MAXTOUCHES)return;
    long t=view.m_GlobalTimeStamp.Elapsed();
    // Hands the elapsed global time to the touch; SingleClick later measures click and swipe
    // durations against it.
    m_Touches[nTouch].TimeStamp(t);
  }

  public void TouchEnd()
  {
    for(int i=0;i<MAXTOUCHES;i++)
      m_Touches[i].bDragging=false;
    // Resetting to -1 makes the next drag test the ruler again.
    rulerPoint=-1;
  }
}
