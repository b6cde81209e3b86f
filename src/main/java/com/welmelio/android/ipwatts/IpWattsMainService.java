/*
 * Runs a foreground Android service that listens for bike power, speed, cadence and heart-rate
 * broadcasts, keeps the latest reading of each in helper objects, and writes one CSV row per
 * second of a trip. The broadcast receiver and the tick runnable both run on a background
 * HandlerThread. The receiver updates the live helpers, while the tick, re-posted every 50 ms,
 * copies them once per elapsed second into 128-slot ring buffers. Missing readings are stored as
 * -1 and back-filled when the next real value arrives, and doLine writes a row only once all its
 * columns are valid, the ring is full, or StopTrip drains it. StartTrip opens the log file and
 * resets the tick counters, and StopTrip flushes pending rows and closes the file.
 */
package com.welmelio.android.ipwatts;

import a.a.b.a.m0;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;

import com.welmelio.android.ipantmanapi.SensorBase;
import com.welmelio.android.utils.AnaliticsWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * onCreate must run before any broadcast or tick, since it allocates every buffer, the handler
 * thread and the handler they both use.
 */
public class IpWattsMainService extends Service {
    
    public Notification mNotification = null;
    public boolean mRunning = false;
    /**
     * Seconds of logged samples since the trip start; together with mPausedTickCount it is
     * compared with elapsed time to work out how many seconds the tick still owes.
     */
    public int mTickCount = 0;
    
    /**
     * Seconds that passed while paused or with no open log; they count toward elapsed time but
     * produce no rows.
     */
    public  int mPausedTickCount = 0;
    /**
     * 0 means no cadence sensor has been chosen yet, which lets the next cadence broadcast or
     * sensor event claim the role.
     */
    public   int mCadenceSensorId;
	public   int mHrSensorId;
    
    /**
     * Set to this in onCreate so the anonymous receiver and runnables can register, unregister and
     * build sensors against the service.
     */
    public  IpWattsMainService mServiceRef;
    
    // Logging
    public  BufferedOutputStream mLogStream = null;
    public  FileOutputStream mFileOutputStream = null;
    
    // The sensors we are interested in mPower, mSpeed, and mCandence
    public  int[] mSensorIds = null; 
    /**
     * Capacity of every per-sensor array; power sensors that arrive after all slots are taken are
     * closed.
     */
    private static final int SENSORS_MAX = 8;
    public  SensorBase[] mSensors = null;
    
    // This is indixed by sensor
    public final  PowerHelper[] mPowerHelpers = new PowerHelper[SENSORS_MAX];
    /**
     * Copies taken at each one-second tick, so the ring buffers can be filled after the lock is
     * released.
     */
    public final  PowerHelper[] mPowerSnapshots = new PowerHelper[SENSORS_MAX];
    

    /**
     * Next ring slot that doLine writes to the CSV; slots from here up to mWriteIndex are rows
     * still waiting for complete data.
     */
    public int mReadIndex;
    public HandlerThread mhandlerThread;
    public Messenger mMessenger;
    public IncomingHandler  mIncomingHandler;
    public NotificationManager mNotificationManager;
	/**
	 * Elapsed-realtime millisecond after which the tick runnable accounts for another second.
	 */
	public long mNextTickTime;
	public long mCurrentTime;
	public long mTripStartTime;
    public IpWattsApplication mIpWattsApplication;
    // This is indixed by LOG_BUFFER_SIZE
    public int[][] mPowerSamples = null;
    /**
     * Must stay a power of two, because indices wrap with & (LOG_BUFFER_SIZE-1); 128 slots hold
     * about two minutes of pending rows.
     */
    private static final int LOG_BUFFER_SIZE = 128;
    /**
     * Running watt-second totals per slot and ring position; a silent second repeats the previous
     * total.
     */
    public double[][] mWattSecsSamples = null;
    public int[][] mPercentSamples = null;
    /**
     * 1 when the sensor transmitted in that second and 0 otherwise; written as the last column for
     * each sensor.
     */
    public int[][] mUpdatedSamples = null;
    
    public int mSensorCount = 0;
	/**
	 * Ring slot the next tick fills; it advances once per one-second tick and wraps at 128.
	 */
	public int mWriteIndex;
    /**
     * Tick number stored for each ring slot, written as the Time column.
     */
    public int[] mTimeTickSamples = null; 
    // All of these are based on the probably false assumption that if we have more than one
    // device of a type on a channel only one is transmetting at a time.
    // Otherwise we will have to allocate these per id.
    
    // Speed
    public  int mSpeedSensorId = 0;
    /**
     * Holds the first speed reading of the current second, or -1 when none has arrived; each tick
     * resets it to -1.
     */
    public  SpeedHelper mSpeedHelper = null;
    public  SpeedHelper mSpeedSnapshot = null;
    public  float[] mSpeedSamples = null;
    
    // Cadence
    public  RatePerMinHelper mCadenceHelper = null;
    public  RatePerMinHelper mCadenceSnapshot = null;
    public  int[] mCadenceSamples = null;

    // Hr
    public  RatePerMinHelper mHrHelper = null;
    public  RatePerMinHelper mHrSnapshot = null;
    public  int[] mHrSamples = null;
    static final public Logger logger = LoggerFactory
			.getLogger(IpWattsMainService.class);

    /**
     * Runs on the HandlerThread looper. The receiver and the tick runnable are both scheduled
     * through it, so they never run at the same time; messages themselves are only passed on to
     * the base class.
     */
    public static class IncomingHandler extends Handler {
        public IncomingHandler(Looper looper) {
            super(looper);
        }
        
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // TODO messages from the UI ?
        }
    };
   
    // Service Broadcast reciver
    public final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            int bdId;
            // Sensor events are dropped while the session is paused. A power broadcast updates
            // every slot whose id matches bd_id.
            if (action.equals("com.welmelio.android.IpAntMan.event.BIKE_POWER") && !IpWattsApplication.sessionPaused) {
                bdId = intent.getIntExtra("bd_id", 0);
                for (int i = 0; i < SENSORS_MAX; i++) {
                    if (mSensorIds[i] == bdId) {
                        final int power = intent.getIntExtra("amount", 0);
                        final int updateCount = intent.getIntExtra("count", 0);
                        // A zero count would divide by zero below, so such a broadcast is skipped.
                        if (updateCount == 0) {
                            continue;
                        }
                        final float updateTime = intent.getFloatExtra("time", 0);
                        final int percent  = intent.getIntExtra("percent", 0);
                        
                        // Integer division: amount 600 over count 3 gives 200 W, and with time
                        // 0.75 that adds 150 watt-seconds to the slot's running total.
                        final int wattsPerTick = power /updateCount;
                        final double wattSecs = wattsPerTick  * updateTime;
                        // Locks against openAllLogging resetting the totals and against the tick
                        // copying the helpers.
                        synchronized (mPowerHelpers) {
                            mPowerHelpers[i].setPower(wattsPerTick);
                            mPowerHelpers[i].setPercent(percent);
                            mPowerHelpers[i].incrementWattSecs(wattSecs);
                        }

                    }
                }
            } else if (action.equals("com.welmelio.android.IpAntMan.event.BIKE_SPEED") && !IpWattsApplication.sessionPaused) {
                bdId = intent.getIntExtra("bd_id", 0);
                // Only the chosen speed sensor is used. Time is divided by count, so time 3000
                // over count 2 passes 1500; with count 0 the raw time is kept. A broadcast that
                // claims an empty speed role only sets the id and records no reading.
                if (mSpeedSensorId == bdId) {
                    int count = intent.getIntExtra("count", 0);
                    int time = intent.getIntExtra("time", 0);
                    if(count>0)
                    {
                    	time /= count;
                    }

                    synchronized (mPowerHelpers) { // TODO fix this 
                        // Only the first reading in each second is kept, because the tick resets
                        // the helper to -1.
                        if(mSpeedHelper.getSpeed() < 0)
                        {
                        	mSpeedHelper.setSpeed(time);
                        }
                    }
                } else if (mSpeedSensorId == 0) {
                    // auto-detect which Id is the speed
                    mSpeedSensorId = bdId;
                }
            } else if (action.equals("com.welmelio.android.IpAntMan.event.BIKE_CADENCE") && !IpWattsApplication.sessionPaused) {
                bdId = intent.getIntExtra("bd_id", 0);
                if ( mCadenceSensorId == bdId) {
                    int count = intent.getIntExtra("count", 0);
                    // A zero count is skipped to avoid division by zero; time 4000 over count 4
                    // passes a period of 1000 to setRatePeriod.
                    if (count != 0) {
                        int updateTime = intent.getIntExtra("time", 0) / count;

                        synchronized (mPowerHelpers) {
                            if( mCadenceHelper.getRate() < 0)
                            {
                            	mCadenceHelper.setRatePeriod(updateTime);
                            }
                        }
                    }
                } else if (mCadenceSensorId == 0) {
                    // auto-detect which Id is the cadence
                	mCadenceSensorId = bdId;
                }
            } else if (action.equals("com.welmelio.android.IpAntMan.event.HR") && !IpWattsApplication.sessionPaused) {
                bdId = intent.getIntExtra("bd_id", 0);

                // The amount is taken as the heart rate directly. When no HR id is set, an unknown
                // id claims the role, but that first broadcast is not recorded.
                if ( mHrSensorId == bdId) {
                     int heartRate = intent.getIntExtra("amount", 0);
                    synchronized (mPowerHelpers) {
                        if( mHrHelper.getRate() < 0) {
                        	mHrHelper.setRateDirect(heartRate);
                        }
                    }
                } else if (mHrSensorId == 0) {
                	mHrSensorId = bdId;

                }
            } else if (action.equals("com.welmelio.android.IpAntMan.note.NEW_SENSOR_EVENT")){
                // detect new sensors and pick up the ones we want
                final String uriString = intent.getStringExtra("uri");
                final int  bd_id = intent.getIntExtra("bd_id",0);
                logger.debug("Service recieved NEW_SENSOR_EVENT :{}",uriString);
                final SensorBase sensor = new SensorBase(mServiceRef, Uri.parse(uriString));
                // A sensor is only considered when getmPairFlags() returns 0; its type then
                // decides which role the bd_id fills.
                if( (sensor.getmPairFlags()==0))
                {
                    switch ((short)sensor.getmType()) {
                    
                    // Types 11 and 17 take the next free power slot unless the id is already
                    // present or all eight slots are full, in which case the new SensorBase is
                    // closed.
                    case 11:
                    case 17:
                        if( !HaveSensor(bd_id) && mSensorCount < SENSORS_MAX)
                        {
	                    	mSensorIds[mSensorCount]= bd_id;
	                    	mSensors[mSensorCount]= sensor;
	                        mSensorCount++;   
                        }
                        else
                        {
                            logger.debug("Got extra Power source :{}", bd_id);
                            sensor.close();
                        }
                        break;
                        
                    case 0x78:
                    	// The first HR source keeps the role; later ones are only logged.
                    	if(mHrSensorId == 0)
                    	{
                    		mHrSensorId = bd_id;
                    		logger.debug("service Got HR source :{}", bd_id);
                    	}
                    	else
                    	{
                    		logger.debug("Got extra HR source :{}", bd_id);
                    	}
                        break;
                    case 0x79: // Cadence and speed
                        // The id replaces the cadence choice when none is set yet or when the
                        // current choice is also one of the power sensor ids; the speed choice
                        // below follows the same rule.
                        if (mCadenceSensorId == 0 || HaveSensor(mCadenceSensorId)) {
                        	mCadenceSensorId = bd_id;
                        }
                        else
                        {
                            logger.info("Got extra Cadence- Speed source :{}", bd_id);
                        }
                        if (mSpeedSensorId == 0 || HaveSensor(mSpeedSensorId)) {
                        	mSpeedSensorId = bd_id;
                        }
                        else
                        {
                            logger.info("Got extra Speed-Cadence source :" + bd_id);
                        }
                        
                        break;
                    case 0x7a: // Cadence only
                        if (mCadenceSensorId == 0 || HaveSensor(mCadenceSensorId)) {
                        	mCadenceSensorId = bd_id;
                        }
                        else
                        {
                            logger.info("Got extra Cadence source :{}", bd_id);
                        }
                        break;
                    case 0x7b: // Speed only
                        // Unlike the other cases, an id of 0 is never chosen here.
                        if (bd_id != 0 && (mSpeedSensorId == 0 || HaveSensor(mSpeedSensorId))) {
                        	mSpeedSensorId = bd_id;
                        } else {
                            logger.info("Got extra Speed source :{}", bd_id);
                        }
                        break;
                    }
                }
                
            } else if (!IpWattsApplication.sessionPaused) {
                // Unknown actions are reported only while not paused.
                logger.warn("Service Broadcast reciver unknowen action :" + action);
            }
        }
    };

	/**
	 * Posted once from onCreate. Passing mIncomingHandler to registerReceiver makes onReceive run
	 * on the handler thread, and the first tick is then posted to the same queue; the filter lists
	 * exactly the five actions the receiver handles.
	 */
	public Runnable startupRunnable= new Runnable() {
		@Override
		public void run()
		{
    		logger.debug("startup pid:{}",android.os.Process.myPid()+" Tid:"+ android.os.Process.myTid());
            final IntentFilter filter = new IntentFilter();
            filter.addAction("com.welmelio.android.IpAntMan.event.HR");
            filter.addAction("com.welmelio.android.IpAntMan.event.BIKE_SPEED");
            filter.addAction("com.welmelio.android.IpAntMan.event.BIKE_CADENCE");
            filter.addAction("com.welmelio.android.IpAntMan.event.BIKE_POWER");
            filter.addAction("com.welmelio.android.IpAntMan.note.NEW_SENSOR_EVENT");
            
            mServiceRef.registerReceiver(mReceiver, filter, null, mIncomingHandler); 

            mIncomingHandler.post(mTickRunnable);
            
            logger.trace("service startup exiting");
   		}
	};
	
    public Runnable mTickRunnable= new Runnable() {
        @Override
        public void run() {

            // Synchronizes on the service so the synchronized StartTrip and StopTrip cannot run
            // mid-tick. With a start at 10000 ms, now 13050 ms, 2 logged and 0 paused ticks,
            // tickDelta is 3050/1000 - 2 = 1.
            synchronized (IpWattsMainService.this) {
                mCurrentTime = SystemClock.elapsedRealtime();
                if(mCurrentTime> mNextTickTime) {
                	int tickDelta = (int)((mCurrentTime- mTripStartTime)/1000) - (mTickCount + mPausedTickCount);
                	// Without an open log, or while paused, the owed seconds are counted as
                	// paused, so later deltas stay at 1.
                	if(( mLogStream != null)&&(!IpWattsApplication.sessionPaused)) {
                   		doSecondTickComplex(tickDelta);
                	} else {
                    	mPausedTickCount += tickDelta;
                	}
                    // The next deadline is one second after the last counted tick: in the example,
                    // 10000 + (2+1+0+1)*1000... rather, after the delta is applied, 10000 +
                    // (3+0+1)*1000 = 14000.
                    mNextTickTime = mTripStartTime + ((mTickCount + mPausedTickCount+1)*1000);
                }
            }
            // Re-posting unconditionally keeps the tick running for as long as the looper runs.
            mIncomingHandler.postDelayed(mTickRunnable, 50);
        }
    };
 
    /** Start a new trip. */
    public synchronized void StartTrip()
    {
    	// Opens the CSV before resetting the counters and the start time, so the next tick
    	// measures from this moment. Called from onStartCommand on START_RECORDING.
    	logger.info("StartTrip()");
    	mIpWattsApplication.IncremenTripNumber();
    	openAllLogging();
		mTickCount = 0;
		mPausedTickCount = 0;
    	mCurrentTime = SystemClock.elapsedRealtime();
    	mTripStartTime = mCurrentTime;
        showNotification();
    	
    }

    /** Stop this trip. */
    public synchronized void StopTrip()
    {
    	// Reports the counts, then writes every pending ring row with doLine whether or not its
    	// columns are complete, before the stream is closed.
    	logger.info("StopTrip()");
    	final Map<String,String> sensorCount = new HashMap<String,String>();

    	sensorCount.clear();
    	sensorCount.put("count", ""+mSensorCount);
		sensorCount.put("TimeTicks", ""+mTickCount);
		sensorCount.put("PausedTicks", ""+mPausedTickCount);
    	AnaliticsWrapper.logEvent("StopTripLogging", sensorCount);
    	while(mReadIndex != mWriteIndex)
    	{
    		doLine();
    	}
    	closeAllLogging();
		showNotification();
    	
    }

    /**
     * Linear search over all eight id slots; empty slots hold -1.
     */
    public boolean HaveSensor(final int id) {
    	boolean have = false;
           for (int i = 0; i < SENSORS_MAX; i++) {
                if (mSensorIds[i] == id) {
                    have = true;
                    break;
                }
            }
           return have;
    }
    
    @Override
    public IBinder onBind(Intent arg0) {
        // Binds through the Messenger, so clients talk to IncomingHandler.
        return mMessenger.getBinder();
    }
    
    @Override
    public void onCreate() {
    	// Order matters: initalise allocates the arrays before the handler thread exists, and
    	// startupRunnable is posted last, so no broadcast arrives before the buffers and
    	// mIncomingHandler are ready.
    	logger.debug("Service_onCreate pid:{}",android.os.Process.myPid()+" Tid:"+ android.os.Process.myTid());
        AnaliticsWrapper.onStartSession(this);
        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Keep a service reference
        mServiceRef = this;
        mIpWattsApplication = (IpWattsApplication) getApplicationContext();
        initalise();
        
        // thread for sending/receiving messages
        mhandlerThread = new HandlerThread("Service_Handler", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        mhandlerThread.start();
        // Set before showNotification, which does nothing while mRunning is false.
        mRunning = true;

        Looper hLooper = mhandlerThread.getLooper();
        // Polls until the thread's looper exists before building the handler on it.
        while(hLooper== null) {
            try {
                mhandlerThread.wait(50);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
            hLooper = mhandlerThread.getLooper();
        }
        
        mIncomingHandler = new IncomingHandler(hLooper);

        mMessenger = new Messenger(mIncomingHandler);
        
        
        mMessenger.getBinder();


        showNotification();
        mIncomingHandler.post(startupRunnable);

    }

    @Override
    public void onDestroy() {
        logger.info("Service_onDestroy");
        // shutdown closes the log and sensors and unregisters the receiver; the notification is
        // then cancelled under the same id it was posted with.
        shutdown();
        // Cancel the status bar notification, if it is showing
        if (mNotificationManager != null) {
            mNotificationManager.cancel(R.string.app_name);
        }

        if( mhandlerThread != null)
        {
            // Quitting the looper also stops the self-reposting tick runnable.
            mhandlerThread.quit();
        }
        AnaliticsWrapper.onEndSession(this);
        mRunning = false;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Display a notification about us starting. We put an icon in the
        // status bar.
        showNotification();
        // START_SERVICE only shows the notification, STOP_SERVICE stops the service, and
        // START_RECORDING and STOP_RECORDING start and stop a trip.
        final String action = intent.getAction();
        logger.info("Service.onStartCommand Action :{}", action);
        if (action.equals("START_SERVICE")) {
        } else if (action.equals("STOP_SERVICE")) {
            stopSelf();
        } else if (action.equals("START_RECORDING")) {
            StartTrip();
        } else if (action.equals("STOP_RECORDING")) {
            StopTrip();
        }

        // Not restarted by the system if killed.
        return START_NOT_STICKY;
    }

    public final void openAllLogging() {
        File fi;
        // Any earlier stream is flushed and closed first; the file is opened in append mode behind
        // an 8 KB buffer.
        closeAllLogging();
        fi = mIpWattsApplication.GetLoggingFile(".csv", null, false);
        
        if(fi != null)
        {
            try {
                mFileOutputStream = new FileOutputStream(fi, true);
                mLogStream = new BufferedOutputStream(mFileOutputStream, 8 * 1024);
                logger.debug("OpenLoggingFileBin :{}",fi.getPath());
            } catch (IOException e) {
                logger.error("File error :{}",fi.getPath(),e);
                String[]  keys = new String[1];
                keys[0]= "fi.getPath :" + fi.getPath();
                AnaliticsWrapper.caughtExceptionHandeler(e,"IpWattsMainService" ,"OpenLoggingFileBin File error",keys);
                mLogStream = null;
            }
        }
        else
        {
            mLogStream = null;
        }

        // The header has four columns per slot up to mSensorCount, matching doLine: the sensor
        // name, then three blanks. Two sensors named A and B give Time,Speed,Cadence,HR,A,,,,B,,,.
        if( mLogStream != null )
        {
            String columnHeader = "Time,Speed,Cadence,HR";
            for(int x = 0; x< mSensorCount;x++)
            {
                if(mSensors[x] != null)
                {
                    columnHeader += ","+mSensors[x].getmName();
                    columnHeader += ",,,";
                }
                else
                {
                    columnHeader += ",,,,";
                }
            }
            columnHeader+="\n";
            
            try {
                mLogStream.write(columnHeader.getBytes());
        	} catch (IOException e) {
        		logger.error("openAllLogging file error",e);
        		AnaliticsWrapper.caughtExceptionHandeler(e,"IpWattsMainService" ,"openAllLogging file error",null);
        
        	}

            // Watt-second totals restart at zero for each new file.
            synchronized (mPowerHelpers) {
                for (int i=0;i<mSensorCount;i++)  
                {
                    mPowerHelpers[i].setWattSecs(0.0);
                }
            }

            logger.info("openAllLogging mSensorsCount = " + mSensorCount);
            final Map<String,String> sensorCount = new HashMap<String,String>();
            sensorCount.clear();
            sensorCount.put("count", ""+mSensorCount);
            AnaliticsWrapper.logEvent("openAllLogging", sensorCount);
            
        }          
    }
    
    public final void closeAllLogging()
    {
        
        // The stream references are cleared on success and on failure, so the next openAllLogging
        // starts from a closed state.
        if (mLogStream != null) {
            try {
                mLogStream.flush();
                mLogStream.close();          
                mLogStream = null;
                mFileOutputStream = null;

            } catch (IOException e) {
                logger.error("File error : .csv",e);
                AnaliticsWrapper.caughtExceptionHandeler(e,"IpWattsMainService" ,"closeAllLogging File error : .csv",null);
                mLogStream = null;
                mFileOutputStream = null;
            }
        }

    }
    

    
    /**
     * Show a notification while this service is running.
     */
    public final void showNotification() {
        // Builds a notification that opens IpWattsActivity and calls startForeground with it. On
        // API 26 and above a channel is required, so createChannel supplies its id.
        if(mRunning)
        {
        	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        	{
        	    final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, IpWattsActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
    	      	mNotification = new Notification.Builder(this, createChannel()).
            			setContentTitle(getString(R.string.app_name)).
            			setSmallIcon(R.drawable.ic_stat_notify_ipwatts).
    	              	setContentText("").
    	              	setContentIntent(contentIntent).
            			build();
        	} else {
    	     	// Below API 26 the notification is built without a channel.
    	     	final m0.d_2  builder = new m0.d_2(this);
     	      	builder.b = m0.d_2.c(getString(R.string.app_name));
    	      	builder.F.icon = R.drawable.ic_stat_notify_ipwatts;
    	      	builder.c = m0.d_2.c("");
                final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, IpWattsActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
    	      	builder.d = contentIntent;
    	      	      	
    	      	mNotification = m0.a_5.a(builder, new m0.e());
        	}
        	// Both calls use R.string.app_name as the notification id, so each call replaces the
        	// same notification.
        	mNotificationManager.notify(R.string.app_name, mNotification);
        	startForeground(R.string.app_name, mNotification);
        }
	}
    
    @TargetApi(Build.VERSION_CODES.O)
	public final synchronized String createChannel() {
    	// Creates the low-importance channel with lights off and returns its id; creating a
    	// channel that already exists leaves it in place.
    	final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	String name = getString(R.string.app_name);
    	int importance = NotificationManager.IMPORTANCE_LOW;
    	NotificationChannel channel = new NotificationChannel("IpWattsMainService", name, importance);
    	channel.enableLights(false);
    	if(notificationManager != null) {
    		notificationManager.createNotificationChannel(channel);
    	}
    	return "IpWattsMainService";
    }
    
    
    public void initalise() {
     	 // Resets every buffer to its empty marker: -1 for the sensor id slots and for all sample
     	 // values, 0 for the speed, cadence and HR ids, meaning none chosen, and 255 as the
     	 // starting percent.
     	 mCurrentTime = SystemClock.elapsedRealtime();
     	 mTripStartTime = mCurrentTime;
 		logger.debug("mStartTime: "+mTripStartTime);
         // The first second becomes due 1000 ms after creation.
         mNextTickTime = mTripStartTime + 1000;
         
         // Init arrays
         mSensorIds = new int[SENSORS_MAX];
         
         mPowerSamples = new int[SENSORS_MAX][LOG_BUFFER_SIZE];
         mWattSecsSamples = new double[SENSORS_MAX][LOG_BUFFER_SIZE];
         mPercentSamples = new int[SENSORS_MAX][LOG_BUFFER_SIZE];
         mUpdatedSamples = new int[SENSORS_MAX][LOG_BUFFER_SIZE];

         mSensors= new SensorBase[SENSORS_MAX];
         
         mTimeTickSamples = new int[LOG_BUFFER_SIZE];
         mSensorCount = 0;
         
         for (int i = 0; i < SENSORS_MAX; i++) {
             mSensorIds[i] = -1;
             mSensors[i]= null;
             mPowerHelpers[i] = new PowerHelper();
             mPowerHelpers[i].setPower(0);
             mPowerHelpers[i].setPercent(255);
             mPowerHelpers[i].setWattSecs(0.0);
             mPowerHelpers[i].setUpdated(false);
             mPowerSnapshots[i] = new PowerHelper();
             mPowerSnapshots[i].setPower(0);
             mPowerSnapshots[i].setPercent(255);
             mPowerSnapshots[i].setWattSecs(0.0);
             mPowerSnapshots[i].setUpdated(false);
             
             for(int x=0;x<LOG_BUFFER_SIZE;x++)
             {
                 mPowerSamples[i][x]=-1;
                 mWattSecsSamples[i][x]=0.0;
                 mPercentSamples[i][x]=0;
                 mUpdatedSamples[i][x]= 0;
                 mTimeTickSamples[x]=0;
             }
         }
         // Init the write and read pointers
     	mWriteIndex = 0;
     	// Equal pointers mean the ring is empty.
     	mReadIndex = 0;
     	
         // Speed
         mSpeedSensorId = 0;
         mSpeedHelper = new SpeedHelper();
         mSpeedHelper.setSpeed(-1);
         mSpeedSnapshot = new SpeedHelper();
         mSpeedSamples = new float[LOG_BUFFER_SIZE];
         
         // Cadence
         mCadenceSensorId = 0;
         mCadenceHelper = new RatePerMinHelper();
         mCadenceHelper.setRateDirect(-1);
         mCadenceSnapshot = new RatePerMinHelper();
         mCadenceSamples = new int[LOG_BUFFER_SIZE];

         // Hr
         mHrSensorId = 0;
         mHrHelper = new RatePerMinHelper();
         mHrHelper.setRateDirect(-1);
         mHrSnapshot = new RatePerMinHelper();
         mHrSamples = new int[LOG_BUFFER_SIZE];
         
         for(int x=0;x<LOG_BUFFER_SIZE;x++)
         {
        	 mSpeedSamples[x]= -1.0f;
        	 mCadenceSamples[x]= -1;
        	 mHrSamples[x]= -1;
         }
    }
    
    /**
     * Closes the log and every stored SensorBase, stops storage watching, and unregisters the
     * receiver. The IllegalArgumentException that Android throws for a receiver that is not
     * registered is logged rather than propagated.
     */
    public synchronized void shutdown() {
    	logger.debug("shutdown()");
        closeAllLogging();

        if(mSensors != null)
        {
	        for (int i = 0; i < SENSORS_MAX; i++) {
	            if (mSensors[i] != null) {
	            	mSensors[i].close();
	            }
	        }
        }
        mIpWattsApplication.stopWatchingExternalStorage();
        try
 		{
        	mServiceRef.unregisterReceiver(mReceiver);
 		}
 		catch(IllegalArgumentException e)
 		{
 			logger.error("shutdown unregisterReceiver error" , e);
 		    AnaliticsWrapper.caughtExceptionHandeler(e,"IpWattsMainService" ,"shutdown unregisterReceiver error",null);
 		}

        showNotification();
        
        logger.info("Service_ShutDown");

    }
    
/**
 * Records one second into the ring at mWriteIndex. Only a delta of exactly 1 fills a slot; a
 * larger delta still advances mTickCount but leaves no row for those seconds.
 */
public void doSecondTickComplex(final int delta) {
	mTickCount += delta;
	if (delta ==1) {
		synchronized (mPowerHelpers) {
			// Copies each live helper into its snapshot and clears power, percent and the updated
			// flag so the next second starts empty; the watt-second total keeps accumulating.
			for (int i=0;i<mSensorCount;i++)  {  
				mPowerSnapshots[i].setUpdated(false);
				mPowerSnapshots[i].setPower( mPowerHelpers[i].getPower());
				mPowerSnapshots[i].setPercent( mPowerHelpers[i].getPercent());
				mPowerSnapshots[i].setWattSecs( mPowerHelpers[i].getWattSecs());
				mPowerSnapshots[i].setUpdated( mPowerHelpers[i].getUpdated());
	
				mPowerHelpers[i].setPower(0 ); // These should be set by ANT events
                mPowerHelpers[i].setPercent(0);
                mPowerHelpers[i].setUpdated(false);
			}
			
			mSpeedSnapshot.setSpeed(mSpeedHelper.getSpeed());
			mCadenceSnapshot.setRateDirect(mCadenceHelper.getRate());
			mHrSnapshot.setRateDirect(mHrHelper.getRate());

			// Reset to -1 so the receiver accepts the first reading of the next second.
			mSpeedHelper.setSpeed(-1); // These should be set by ANT events
			mCadenceHelper.setRateDirect(-1);
			mHrHelper.setRateDirect(-1);
	    	
		} 
		
		mTimeTickSamples[mWriteIndex] = mTickCount;
		
		final float speedNow = mSpeedSnapshot.getSpeed();
		// A valid value also back-fills earlier slots still at -1, walking backward and wrapping
		// at 128 until it meets a non-negative slot; writing slot 0 checks slot 127 next.
		if (speedNow >= 0)
		{
			// We have a speed back fill any that we missed
			mSpeedSamples[mWriteIndex] = speedNow;
			int fillIndex = mWriteIndex-1;
			while(mSpeedSamples[fillIndex & (LOG_BUFFER_SIZE-1)]<0)
			{
				mSpeedSamples[fillIndex & (LOG_BUFFER_SIZE-1)] = speedNow;
				fillIndex--;
			}
		} else {
			// No speed data so set to invalid
			mSpeedSamples[mWriteIndex] = -1.0f;
		}
		
		final int cadenceNow = mCadenceSnapshot.getRate();
		if (cadenceNow >= 0)
		{
			// We have a cadence back fill any that we missed
			mCadenceSamples[mWriteIndex] = cadenceNow;
			int fillIndex = mWriteIndex-1;
			while(mCadenceSamples[fillIndex & (LOG_BUFFER_SIZE-1)]<0)
			{
				mCadenceSamples[fillIndex & (LOG_BUFFER_SIZE-1)] = cadenceNow;
				fillIndex--;
			}
		} else {
			// No cadence data so set to invalid
			mCadenceSamples[mWriteIndex] = -1;
		}

		
		final int hrNow = mHrSnapshot.getRate();
		if (hrNow >= 0)
		{
			// We have a heart rate back fill any that we missed
			mHrSamples[mWriteIndex] = hrNow;
			int fillIndex = mWriteIndex-1;
			while(mHrSamples[fillIndex & (LOG_BUFFER_SIZE-1)]<0)
			{
				mHrSamples[fillIndex & (LOG_BUFFER_SIZE-1)] = hrNow;
				fillIndex--;
			}
		} else {
			// No heart rate data so set to invalid
			mHrSamples[mWriteIndex] = -1;
		}

		

		for (int i=0;i<mSensorCount;i++) 
		{
			final int powerNow  = mPowerSnapshots[i].getPower();
			final int percentNow  = mPowerSnapshots[i].getPercent();
			final double wattSecsNow  = mPowerSnapshots[i].getWattSecs();
			
			// The updated flag decides whether this second has a power reading. Back-fill copies
			// power and percent into earlier -1 slots, but not watt-seconds.
			if (mPowerSnapshots[i].getUpdated() == true)
			{
				// We have a value for this sensor record current
				mPowerSamples[i][mWriteIndex] = powerNow;
				mPercentSamples[i][mWriteIndex] = percentNow;
				mWattSecsSamples[i][mWriteIndex] = wattSecsNow;
				mUpdatedSamples[i][mWriteIndex] = 1;
				int fillIndex = mWriteIndex-1;
				while(mPowerSamples[i][fillIndex & (LOG_BUFFER_SIZE-1)]==-1)
				{
					mPowerSamples[i][fillIndex & (LOG_BUFFER_SIZE-1)] = powerNow;
					mPercentSamples[i][fillIndex & (LOG_BUFFER_SIZE-1)] = percentNow;
					fillIndex--;
				}
				
			} else {
				// This sensor did not transmit this second
				mPowerSamples[i][mWriteIndex] = -1;
				// A silent second carries over the previous slot's watt-second total, so the
				// cumulative column keeps its value.
				mPercentSamples[i][mWriteIndex] = 0;
				// Back fill wattSecs
				mWattSecsSamples[i][mWriteIndex] = mWattSecsSamples[i][(mWriteIndex-1) & (LOG_BUFFER_SIZE-1)];
				mUpdatedSamples[i][mWriteIndex] = 0;
			}
		}
		
		// Move the write pointer on
		mWriteIndex ++;
		// Wrap with the mask, so 127 + 1 becomes 0.
		mWriteIndex &= LOG_BUFFER_SIZE-1;

		// Equal pointers after a write mean the ring is full, so the oldest row is written even if
		// incomplete to make room.
		if(mWriteIndex == mReadIndex){
			logger.info("Forced output at mTimeTick :{}",mTickCount);
			doLine();
		}
		
		// At this point we should have all the data up to writeIndex -1  so log it 
		boolean haveData = true;
		int linesWritten= 0;
		// Rows are written in order only while every column at mReadIndex is valid; the first
		// incomplete row stops the loop, and later rows wait for back-fill.
		while(haveData && (mReadIndex != mWriteIndex))
		{
			for(int i = 0; i< mSensorCount;i++)
			{
				haveData &= (mPowerSamples[i][mReadIndex] != -1);
			}
			haveData &= (mSpeedSamples[mReadIndex] >= 0.0f);
			haveData &= (mCadenceSamples[mReadIndex] >= 0);
			haveData &= (mHrSamples[mReadIndex] >= 0);

			
			if(haveData )
			{
				doLine();
				linesWritten++;
			}
		}
		
		if(linesWritten > 5) 
		{
			logger.debug("Time :{} outputing multiple lines :{}",mTickCount,linesWritten);
		}
		
		// flushCountdown starts at 0, so the first tick flushes; after that the buffered stream is
		// flushed every 60 ticks.
		flushCountdown-=1;
		if(flushCountdown<=0)
		{
			flushCountdown=60;
			flushData();
		}
	} else {
		logger.debug("doSecondTick({}) at: {}",delta ,mTickCount); 
	}

}

public final void doLine() 
{
	// Writes the row at mReadIndex: tick, speed, cadence and HR, then for each sensor the power,
	// the watt-seconds truncated to int, the low seven bits of the percent, and the updated flag.
	// mReadIndex advances only when a stream is open, and a failed write still advances it.
	if(mLogStream!=null)
	{
		String logString = ""+mTimeTickSamples[mReadIndex];
		logString += ","+mSpeedSamples[mReadIndex];
		logString += ","+mCadenceSamples[mReadIndex];
		logString += ","+mHrSamples[mReadIndex];
		
        for (int i = 0; i < mSensorCount; i++) {
				logString+= ","+mPowerSamples[i][mReadIndex];
				logString+= ","+(int)mWattSecsSamples[i][mReadIndex];
				logString+= ","+(mPercentSamples[i][mReadIndex]&127);
                logString+= ","+mUpdatedSamples[i][mReadIndex];
        } 

              
		logString+="\n";
		try {
			mLogStream.write(logString.getBytes());

        } catch (IOException e) {
        	logger.error("doLine file error",e);
        	AnaliticsWrapper.caughtExceptionHandeler(e,"IpWattsMainService" ,"doLine file error",null);
        }
		mReadIndex++;
		mReadIndex&=LOG_BUFFER_SIZE-1;
	}
}

/**
 * Ticks left until the next flush.
 */
public long flushCountdown;

public void flushData() {
	try {
		// Pushes the 8 KB buffer to the file without closing it; errors are logged.
		if (mLogStream != null) {
			mLogStream.flush();
		}
	} catch (IOException e) {
		logger.error("flushData file error." ,e);
		AnaliticsWrapper.caughtExceptionHandeler(e,"IpWattsMainService" ,"flushData file error",null);
	}
}

}
