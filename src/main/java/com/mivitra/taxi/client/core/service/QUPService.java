/*
 * Long-running Android service that owns the signed-in passenger's socket.io connection to the
 * dispatch server and carries traffic both ways. onStartCommand loads the stored passenger and
 * calls connect(). connect() builds a fresh socket, installs lifecycle handlers plus one handler
 * per server-pushed booking, chat or account event, and on connect runs registration() for a
 * user-started connect or registerOnReconnect() for a silent one. A successful registration sets
 * the shared registered flag. Until then the callSocket family queues RequestEvents in
 * pendingRequests, and sendQueuedRequests replays them once registration succeeds. Per-action
 * Timers turn missing replies into onRequestNetworkError, chatAckStatus tracks whether each sent
 * chat message was acknowledged, and results reach the UI through the Otto bus, notifications, the
 * current PsgActivity and the local databases.
 */
package com.mivitra.taxi.client.core.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mivitra.analytics.ReportManager;
import com.mivitra.mapprovider.model.BookingLocation;
import com.mivitra.taxi.BuildConfig;
import com.mivitra.taxi.R;
import com.mivitra.taxi.client.core.app.ActivityModule;
import com.mivitra.taxi.client.core.app.PsgActivity;
import com.mivitra.taxi.client.core.app.PsgApplication;
import com.mivitra.taxi.client.core.app.event.RequestEvent;
import com.mivitra.taxi.client.core.database.BookDB;
import com.mivitra.taxi.client.core.database.DeviceDB;
import com.mivitra.taxi.client.core.database.FareLocationDB;
import com.mivitra.taxi.client.core.database.FareNormalDB;
import com.mivitra.taxi.client.core.database.FleetFareDB;
import com.mivitra.taxi.client.core.database.FleetInfoDB;
import com.mivitra.taxi.client.core.database.RVSSettingDB;
import com.mivitra.taxi.client.core.database.ReceiptDB;
import com.mivitra.taxi.client.core.database.RecentLocationDB;
import com.mivitra.taxi.client.core.database.UserInfoDB;
import com.mivitra.taxi.client.core.model.book.Book;
import com.mivitra.taxi.client.core.model.book.Message;
import com.mivitra.taxi.client.core.model.revision.RVSSetting;
import com.mivitra.taxi.client.core.model.user.UserInfo;
import com.mivitra.taxi.client.core.service.event.SocketEvent;
import com.mivitra.taxi.client.core.util.DateUtils;
import com.mivitra.taxi.client.core.util.NumberUtils;
import com.mivitra.taxi.client.core.util.ServiceUtils;
import com.mivitra.taxi.client.feature.launch.SplashActivity;
import com.mivitra.taxi.client.feature.mybook.MyBookDetailActivity;
import com.mivitra.taxi.client.feature.notification.QUpNotificationManager;
import com.mivitra.taxi.client.feature.trip.event.CancelResponseEvent;
import com.mivitra.taxi.client.feature.trip.event.UpdateBookEvent;
import com.mivitra.taxi.client.feature.trip.event.UpdateLocationEvent;
import com.mivitra.taxi.library.util.DeviceUtils;
import com.mivitra.taxi.library.util.Log;
import com.squareup.otto.Bus;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callbacks run on socket.io and Timer threads. pendingRequests is a concurrent set, and
 * timeoutTimers and chatAckStatus are touched only inside synchronized methods or blocks.
 */
public class QUPService extends Service {

	private final String tag = "QUPService";
	/**
	 * Holds requests made while the socket was down or unregistered, for replay by
	 * sendQueuedRequests. A new request equal to a queued one, by RequestEvent's own equality, is
	 * removed and re-added, so the newest object and listener are kept.
	 */
	private final Set<RequestEvent> pendingRequests = Collections.newSetFromMap(new ConcurrentHashMap<RequestEvent, Boolean>());
    /**
     * Handed to every binder so screens in the same process can call this instance directly.
     */
    private final IBinder binder = new LocalService();
	/**
	 * Maps a sent chat message id to its ack state: 0 waiting, 1 acknowledged, -1 timed out.
	 */
	private HashMap<String, Integer> chatAckStatus = new HashMap<>();
	/**
	 * Replaced by each connect() that finds it disconnected, and handlers are installed only on
	 * the new instance, so code must always read the field rather than keep a reference.
	 */
	private Socket socket;
	/**
	 * True from a user-started connect() until its first EVENT_CONNECT. While it is set, a
	 * disconnect or connect error reports returnCode -1 to the listener and tears the socket down
	 * instead of waiting for a reconnect.
	 */
	private boolean registerOnConnect;
	/**
	 * Set when the server answers a register event and cleared on disconnect. callSocket,
	 * callSocketWithoutError and callSocketWithoutOn send only when this flag and
	 * socket.connected() both hold.
	 */
	private boolean registered;
	/**
	 * Keeps the disconnect handler from posting a SocketEvent for a deliberate logout or kick-out.
	 * The disconnect handler or disconnect() resets it.
	 */
	private boolean loggingOut;
	/**
	 * Guards against injecting this instance twice if onCreate runs again on it.
	 */
	private boolean injected;
	/**
	 * Holds at most one pending timeout Timer per action name. The cancel-job request and queued
	 * callSocketWithoutOn sends use the null key, which HashMap accepts.
	 */
	private final Map<String, Timer> timeoutTimers = new HashMap<>();

	public final class LocalService extends Binder {
        
        /**
         * Returns the running service itself, so callers share its socket, queue and flags.
         */
        public QUPService getService() {
            return QUPService.this;
        }
        
    }
	// Register local action ===========================================================================================
	public static final String ACTION_REGISTER				= "register";
	/**
	 * Each constant is a socket event name. Requests are emitted under it, callSocket waits for
	 * the reply on the same name, and the names handled in connect() are also pushed by the server
	 * unasked.
	 */
	public static final String ACTION_UPDATE_TOKEN			= "updateDeviceToken";
	public static final String ACTION_GET_INBOX				= "getListInbox";
	public static final String ACTION_NEW_INBOX				= "newInbox";
	public static final String ACTION_DRIVER_INFO			= "drvInfo";
	public static final String ACTION_DRIVER_LOCATION_MOVE  = "f3";
	public static final String ACTION_DELETE_INBOX			= "deleteListInbox";
	public static final String ACTION_READ_INBOX			= "readInbox";
	public static final String ACTION_GET_CANCEL_AMOUNT		= "getCancelAmount";
	public static final String ACTION_GET_USER_INFO			= "getUserInfo";
	public static final String ACTION_EDIT_PROFILE_ADDRESS	= "editProfileAddressPax";
	public static final String ACTION_EDIT_PROFILE			= "editProfile";
	public static final String ACTION_ESTIMATE_FARE			= "eta";
	public static final String ACTION_REQUEST_BOOKING		= "rq";
	public static final String ACTION_UPDATE_BOOK_RESERVATION = "updateBooking";
	public static final String ACTION_GET_TOKEN             = "getTokenMapProvider";
	public static final String ACTION_GET_ZIPCODE_VISIBILITY = "isShowZipCode";
	public static final String ACTION_GET_LIST_CARD			= "getListCard";
	public static final String ACTION_SET_CARD_DEFAULT		= "setCardDefault";
	public static final String ACTION_GET_LIST_BOOKING		= "gListBooking";
	public static final String ACTION_GET_LIST_ALL_BOOKING	= "getLB";
	public static final String ACTION_GET_TRACK_DRV			= "getTrackingDrv";
	public static final String ACTION_SUBSCRIBE				= "subscribe";
	public static final String ACTION_UN_SUBSCRIBE			= "unSubscribe";
	public static final String ACTION_GET_PACKAGE_RATE		= "getPackageRate";
	public static final String ACTION_GET_ADDITIONAL_SERVICE= "getAdditionalService";
	public static final String ACTION_CANCEL_JOB            = "cancel";
	public static final String ACTION_CANCEL_RESULT         = "cancelResult";
	public static final String ACTION_RATING                = "rating";
	public static final String ACTION_SERVER_MSG			= "serverMsg";
	public static final String ACTION_LOG_OUT				= "logout";
	public static final String ACTION_NOT_ME				= "notMe";
	public static final String ACTION_GET_FORCE_RATING		= "getListForceRating";
	public static final String ACTION_DUPLICATED_ACCOUNT	= "duplicatedAccount";
	public static final String ACTION_DELETE_CREDIT_TOKEN	= "deleteListCreditToken";
	public static final String ACTION_UPDATE_CREDIT_TOKEN	= "updateCreditToken";
	public static final String ACTION_CHECK_PROMOTION_CODE	= "checkPromotionCode";
	public static final String ACTION_GET_FLEET_INFO		= "getFleetInfo";
	public static final String ACTION_CREATE_CREDIT_TOKEN	= "createCreditToken";
	public static final String ACTION_GET_VEHICLE_DRIVER 	= "re";
	public static final String ACTION_GET_LIST_RECEIPT 		= "listTicketsByUserAndStatus";
	public static final String ACTION_ARRIVE_JOB 			= "arrive";
	public static final String ACTION_ACCEPT_JOB 			= "accept";
	public static final String ACTION_PICK_UP_JOB 			= "pickup";
	public static final String ACTION_DROP_OFF_JOB 			= "drop";
	public static final String ACTION_UPDATE_DESTINATION 	= "updateBDestination";
	public static final String ACTION_UPDATE_DESTINATION_MD = "updateDestinationMD";
	public static final String ACTION_UPDATE_DESTINATION_PSG = "updateDestinationPsg";
	public static final String ACTION_NO_SHOW 				 = "noShow";
	public static final String ACTION_NO_DRIVER 			 = "noDriver";
	public static final String ACTION_COMPLETE 				 = "complete";
	public static final String ACTION_NEW_BOOK_CC 			 = "nb";
	public static final String ACTION_NEW_INBOX_PSG 		 = "newInboxPsg";
	public static final String ACTION_EDIT_NOTE 			 = "editNoteBooking";
	public static final String ACTION_INCIDENT 				 = "incident";
	public static final String ACTION_SEND_MESSAGE 			 = "chat";
	public static final String ACTION_EDIT_BOOK_CC 			 = "editBooking";
	public static final String ACTION_ACK 					 = "ack";
	public static final String ACTION_FORCE_UPDATE 	 		 = "forceUpdate";
	public static final String ACTION_CONFIRM_PRE 	 	 	 = "confirmed";
	public static final String ACTION_START_TRIPS 	 		 = "startedTrip";
	public static final String ACTION_DO_ANY_THING 	 		 = "doAnything";
	public static final String ACTION_SEND_EMAIL_APP 	 	 = "sendMailApp";

	//===================================================================================================================
	@Inject
    protected Bus bus;
	@Inject
	protected QUpNotificationManager notificationManager;

	public QUPService() {
		try {
			// Gives socket an unconnected, non-null value so connect() and the send methods can
			// call connected() before any real connection exists; connect() replaces it with the
			// server address stored in DeviceDB.
			socket = IO.socket("https://dispatch.example:443");
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(tag, "onBind");
		// The same binder is returned for every bind.
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(tag, "onUnbind");
		return super.onUnbind(intent);
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
            Log.d(tag, "onConfigurationChanged");
            super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
            Log.d(tag, "onLowMemory");
            super.onLowMemory();
    }

    @Override
    public void onRebind(Intent intent) {
            Log.d(tag, "onRebind");
            super.onRebind(intent);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
            Log.d(tag, "onTaskRemoved");
            super.onTaskRemoved(rootIntent);
            // Report the disconnect before stopping, because onDestroy then closes the socket with
            // its handlers already removed, so the EVENT_DISCONNECT handler will not report it.
            reportDisconnected();
			stopSelf();
    }

    @Override
    public void onTrimMemory(int level) {
            Log.d(tag, "onTrimMemory :" + level);
            super.onTrimMemory(level);
    }

	/**
	 * Supplies the module plused onto the app graph in onCreate, so a subclass can swap the module
	 * used for injection.
	 */
	protected Object createServiceModule() {
		return new QUpServiceModule();
	}

	@Override
	public void onCreate() {
		Log.d(tag, "onCreate");
		super.onCreate();
		// Injection must finish before bus.register below, which needs bus to be set.
		if (!injected) {
			((PsgApplication) getApplicationContext()).getAppGraph().plus(createServiceModule()).inject(this);
			injected = true;
		}
		// Paired with bus.unregister in onDestroy.
		bus.register(this);
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Log.d(tag, "onStartCommand: " + flags + " - " + startId);
		// The stored passenger is reloaded on every start command, because the service decides
		// from the database alone whether to connect.
		UserInfoDB userInfoDB = UserInfoDB.getInstance(this);
		UserInfo user = userInfoDB.getPassengerInfo();
        if(user != null)
        {
        	JSONObject objectRegister = ServiceUtils.getJSONAuthorise(user, this);
        	try {
				// The register payload carries verifyCode "1" on this path, as it does in
				// registerOnReconnect.
				objectRegister.put("verifyCode", "1");
        	} catch (Exception e) {
				e.printStackTrace();
        	}
        	boolean start = false;
        	// Android restarts a START_STICKY service with a null intent. startByUser then stays
        	// false, and connect() re-registers silently through registerOnReconnect instead of
        	// answering a screen.
        	if(intent != null)
        		start = intent.getBooleanExtra("startByUser", false);
        	// The current screen is the listener that receives the register result or the -1
        	// failure code.
        	connect(objectRegister, PsgActivity.getInstance(), start);
        }
		else {
			try {
				// With no stored passenger, only the splash screen is told returnCode 2, and local
				// data is then cleared.
				if (PsgActivity.getInstance() instanceof SplashActivity)
					PsgActivity.getInstance().onSocketResponse(ACTION_REGISTER, new JSONObject().put("returnCode", 2));
				clearLocalData(this);
			} catch (Exception ex) {
				Log.e("QUPService","Login loi ");
			}
		}
		Log.d(tag, "onCreate");
		// START_STICKY asks Android to recreate the service after it is killed, which is why the
		// intent may be null above.
		return Service.START_STICKY;
	}

	/**
	 * When the socket is disconnected, it rebuilds the socket from DeviceDB's server, installs
	 * every handler and connects. When connected and the splash screen is showing, it reports
	 * success at once. When connected and startByUser is set, it sends a register on the open
	 * socket. object is the register payload that registration() later reads as a JSONObject.
	 */
	public void connect(final Object object, final QUpListener listener, boolean startByUser)
	{
		// The constructor's socket has never connected, so the first call always takes this
		// branch.
		if (!socket.connected())
		{
			try {
				// Set before the socket is rebuilt so the EVENT_CONNECT handler below reads the
				// value for this connect.
				registerOnConnect = startByUser;
				socket = IO.socket(DeviceDB.getInstance(this).getServer());
				// Clears any listeners the returned socket already carries, so the handlers below
				// are not installed twice.
				socket.off();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					logEvent("", "connected !!!");
					// The connect handler removes itself after its first run. Later reconnects go
					// through the EVENT_RECONNECT handler added below, which always re-registers
					// silently.
					socket.off(Socket.EVENT_CONNECT);
					if(registerOnConnect)
					{
						// Cleared before registering so a later disconnect is no longer treated as
						// a failed user-started connect.
						registerOnConnect = false;
						registration(object, ACTION_REGISTER, listener);
					}
					else
					{
						logEvent("", "EVENT_CONNECT EVENT_RECONNECT !!!");
						registerOnReconnect();
					}
					// Installed only after the first connect, and replaced along with every other
					// handler when connect() builds a new socket.
					socket.on(Socket.EVENT_RECONNECT, new Emitter.Listener() {
						@Override
						public void call(Object... args) {
							logEvent("", "EVENT_RECONNECT !!!");
							reportConnected();
							registerOnReconnect();
						}
					});
					reportConnected();
				}
			}).on("event", new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					logEvent("", "server received data !!!");
				}
			}).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					reportDisconnected();
					logEvent("", "EVENT_DISCONNECT !!!");
					// registered is cleared so that sends made from now on are queued until the
					// next successful register.
					registered = false;
					if(!loggingOut)
					{
						logEvent("", "EVENT_DISCONNECT !!! !isLogout");
						bus.post(new SocketEvent(Socket.EVENT_DISCONNECT));
					}
					else
					{
						logEvent("", "EVENT_DISCONNECT !!! isLogout");
						loggingOut = false;
					}
					// registerOnConnect is still true only when the socket drops before its first
					// EVENT_CONNECT on a user-started connect. The listener then gets returnCode
					// -1, and disconnect() removes every handler.
					if(registerOnConnect)
					{
						try {
							disconnect();
							listener.onSocketResponse(ACTION_REGISTER, new JSONObject().put("returnCode", -1));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}).on(Socket.EVENT_ERROR, new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					logEvent("", "EVENT_ERROR !!!");
				}
		    }).on(Socket.EVENT_MESSAGE, new Emitter.Listener() {
			    @Override
			    public void call(Object... args) {
				    logEvent("", "EVENT_MESSAGE !!!");
			    }
		    }).on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
		    	@Override
		    	public void call(Object... args) {
					logEvent("", "EVENT_CONNECT_ERROR !!!");
		    		// The same failure report as in the disconnect handler, here guarded against a
		    		// null listener.
		    		if(registerOnConnect)
					{
		    			try {
		    				disconnect();
							if(listener != null)
								listener.onSocketResponse(ACTION_REGISTER, new JSONObject().put("returnCode", -1));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
		    	}
		    }).on(Socket.EVENT_CONNECT_TIMEOUT, new Emitter.Listener() {
		    	@Override
		    	public void call(Object... args) {
					logEvent("", "EVENT_CONNECT_TIMEOUT !!!");
		    	}
		    }).on(Socket.EVENT_RECONNECT_ERROR, new Emitter.Listener() {
		    	@Override
		    	public void call(Object... args) {
					logEvent("", "EVENT_RECONNECT_ERROR !!!");
					// A failed reconnect attempt posts the same EVENT_DISCONNECT SocketEvent that
					// a real disconnect posts.
					bus.post(new SocketEvent(Socket.EVENT_DISCONNECT));
		    	}
		    }).on(Socket.EVENT_RECONNECT_FAILED, new Emitter.Listener() {
		    	@Override
		    	public void call(Object... args) {
					logEvent("", "EVENT_RECONNECT_FAILED !!!");
		    	}
		    }).on(Socket.EVENT_RECONNECT_ATTEMPT, new Emitter.Listener() {
		    	@Override
		    	public void call(Object... args) {
					logEvent("", "EVENT_RECONNECT_ATTEMPT !!!");
		    	}
		    }).on(Socket.EVENT_RECONNECTING, new Emitter.Listener() {
		    	@Override
		    	public void call(Object... args) {
					logEvent("", "EVENT_RECONNECTING !!!");
					// Screens learn through the bus that the library is retrying.
					bus.post(new SocketEvent(Socket.EVENT_RECONNECTING));
		    	}
		    }).on(ACTION_CANCEL_JOB, new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					logEvent("ACTION_CANCEL_JOB", args[0]);
					try {
						// Most pushed events follow one pattern: read the envelope's id, ack it
						// through sendAck, then hand the envelope or its info object to
						// HandleServerAction. A missing id or info throws JSONException, and the
						// event is dropped after the stack trace.
						JSONObject obj = (JSONObject) args[0];
						String id = obj.getString("id");
						sendAck(id);
						JSONObject objCancel = obj.getJSONObject("info");
						HandleServerAction.onCancelJob(objCancel, QUPService.this, notificationManager);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}).on(ACTION_CANCEL_RESULT, new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					logEvent("ACTION_CANCEL_RESULT", args[0]);
					// cancelResult is not acked; handleCancelResult reads its code directly.
					handleCancelResult(args[0]);
				}
			}).on(ACTION_ARRIVE_JOB, new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					logEvent("ACTION_ARRIVE_JOB", args[0]);
					try {
						JSONObject obj = (JSONObject) args[0];
						String id = obj.getString("id");
						sendAck(id);
						HandleServerAction.onArrived(obj, QUPService.this, notificationManager);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}).on(ACTION_ACCEPT_JOB, new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					logEvent("ACTION_ACCEPT_JOB", args[0]);
					String id;
					try {
						JSONObject obj = (JSONObject) args[0];
						id = obj.getString("id");
						sendAck(id);
						JSONObject objAccept = obj.getJSONObject("info");
						// 0 is the alert time for a plain accept, while confirmed reservations
						// pass a value scaled from paxAppAlert.
						HandleServerAction.onAcceptJob(objAccept, 0, QUPService.this, notificationManager);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}).on(ACTION_PICK_UP_JOB, new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					logEvent("ACTION_PICK_UP_JOB", args[0]);
					// The pickup payload is the booking id itself, not an envelope, and it is not
					// acked.
					handlePickUp(args[0]);
				}
			}).on(ACTION_DROP_OFF_JOB, new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					logEvent("ACTION_DROP_OFF_JOB", args[0]);
					handleDropOff(args[0]);
				}
			}).on(ACTION_NO_SHOW, new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					logEvent("ACTION_NO_SHOW", args[0]);
					try {
						JSONObject obj = (JSONObject) args[0];
						String id = obj.getString("id");
						sendAck(id);
						HandleServerAction.onNoShowJob(obj, QUPService.this, notificationManager);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}).on(ACTION_COMPLETE, new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					logEvent("ACTION_COMPLETE", args[0]);
					try {
						JSONObject obj = (JSONObject) args[0];
						String id = obj.getString("id");
						sendAck(id);
						JSONObject objComplete = obj.getJSONObject("info");
						HandleServerAction.onCompleteJob(objComplete, QUPService.this, notificationManager, false);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}).on(ACTION_SEND_MESSAGE, new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					logEvent("ACTION_SEND_MESSAGE", args[0]);
					handleChatMessage(args[0]);
				}
			}).on(ACTION_NO_DRIVER, new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					logEvent("ACTION_NO_DRIVER", args[0]);
					try {
						JSONObject obj = (JSONObject) args[0];
						String id = obj.getString("id");
						sendAck(id);
						HandleServerAction.onNoDriver(obj, QUPService.this, notificationManager);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}).on(ACTION_UPDATE_DESTINATION, new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					logEvent("ACTION_UPDATE_DESTINATION", args[0]);
					// true selects the driver-edited message text.
					handleDestinationUpdate(args[0], true);
				}
			}).on(ACTION_UPDATE_DESTINATION_MD, new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					logEvent("ACTION_UPDATE_DESTINATION_MD", args[0]);
					// false selects the dispatcher-edited message text.
					handleDestinationUpdate(args[0], false);
				}
			}).on(ACTION_INCIDENT, new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					logEvent("ACTION_INCIDENT", args[0]);
					try {
						JSONObject obj = (JSONObject) args[0];
						String id = obj.getString("id");
						sendAck(id);
						JSONObject objIn = obj.getJSONObject("info");
						HandleServerAction.onIncident(objIn, QUPService.this, notificationManager);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}).on(ACTION_EDIT_BOOK_CC, new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					logEvent("ACTION_EDIT_BOOK_CC", args[0]);
					handleEditBook(args[0]);
				}
			}).on(ACTION_DUPLICATED_ACCOUNT, new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					logEvent("ACTION_DUPLICATED_ACCOUNT", "");
					// The bus event is posted before local data is cleared. disconnect() removes
					// every handler before closing, so the EVENT_DISCONNECT handler does not run
					// for this close.
					loggingOut = true;
					bus.post(new SocketEvent(ACTION_DUPLICATED_ACCOUNT));
					clearLocalData(QUPService.this);
					disconnect();
				}
			}).on(ACTION_ACK, new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					logEvent("ACTION_ACK", args[0].toString());
					// Server acks are matched against chatAckStatus and are not acked back.
					handleChatAck(args[0]);
				}
			}).on(ACTION_NEW_INBOX, new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					Log.e("ACTION_NEW_INBOX" , args[0].toString());
					try {
						JSONObject obj = (JSONObject) args[0];
						String id = obj.getString("id");
						sendAck(id);
						// The whole envelope, not its info object, is passed on for a new inbox
						// item.
						HandleServerAction.onNewInbox(args[0], QUPService.this, notificationManager);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}).on(ACTION_NEW_BOOK_CC, new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					Log.e("ACTION_NEW_BOOK_CC" , args[0].toString());
					// handleNewBooking acks the envelope and stores the booking inside it.
					handleNewBooking(args[0]);
				}
			}).on(ACTION_UPDATE_BOOK_RESERVATION, new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					Log.e("ACTION_UPDATE_BOOK" , args[0].toString());
					handleUpdateBook(args[0]);
				}
			}).on(ACTION_DRIVER_LOCATION_MOVE, new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					Log.e("ACTION_DRIVER_LOCATION" , args[0].toString());
					// The driver position is not acked. Gson maps the whole payload onto
					// UpdateLocationEvent by field name, and the result is posted as is.
					JSONObject obj = (JSONObject) args[0];
					Gson gson = new Gson();
					UpdateLocationEvent updateLocationEvent = gson.fromJson(obj.toString(),UpdateLocationEvent.class);
					bus.post(updateLocationEvent);
				}
			}).on(ACTION_CONFIRM_PRE, new Emitter.Listener() {

				@Override
				public void call(Object... args) {
					Log.e("ACTION_CONFIRM_PRE" , args[0].toString());
					try {
						JSONObject obj = (JSONObject) args[0];
						String id = obj.getString("id");
						sendAck(id);
						double value;
						int alertTime = 0;
						try {
							value = obj.getDouble("paxAppAlert");
							// paxAppAlert is multiplied by 60 and truncated, so 1.5 gives 90 and
							// 0.25 gives 15. A missing or non-numeric value leaves 0, and the
							// accept still goes through.
							alertTime = (int)(value*60);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						JSONObject objIn = obj.getJSONObject("info");
						HandleServerAction.onAcceptJob(objIn, alertTime, QUPService.this, notificationManager);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}).on(ACTION_START_TRIPS, new Emitter.Listener() {

				@Override
				public void call(Object... args) {
					Log.e("ACTION_START_TRIPS" , args[0].toString());
					try {
						JSONObject obj = (JSONObject) args[0];
						String id = obj.getString("id");
						sendAck(id);
						HandleServerAction.onStartTrips(obj, QUPService.this, notificationManager);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}).on(ACTION_DO_ANY_THING, new Emitter.Listener() {

				@Override
				public void call(Object... args) {
					Log.e("ACTION_DO_ANY_THING" , args[0].toString());
					JSONObject obj = (JSONObject) args[0];
					try {
						String action = obj.getString("action");
						// Only kickOut acts, logging the passenger out much like a duplicated
						// account. The optional code travels on the SocketEvent as null when
						// absent, and any other action is ignored.
						if(action.equals("kickOut")) {
							loggingOut = true;
							String message = null;
							if (obj.has("code")) {
								message = obj.getString("code");
							}
							bus.post(new SocketEvent(ACTION_DO_ANY_THING, message));
							clearLocalData(QUPService.this);
							disconnect();
						}
					} catch(JSONException e) {
						e.printStackTrace();
					}
				}
			}).on(ACTION_FORCE_UPDATE, new Emitter.Listener() {
				@Override
				public void call(Object... args) {
				Log.e(tag , "ACTION_FORCE_UPDATE");
				handleForceUpdate(args[0]);
				}
			}).on(ACTION_GET_TOKEN, new Emitter.Listener() {
					@Override
					public void call(Object... args) {
						try {
							JSONObject response = (JSONObject) args[0];
							int code = response.getInt("code");
							// The map token is stored only for code 1, and this push is not acked.
							if(code == 1)
								DeviceDB.getInstance(QUPService.this).addMapToken(response.getString("tokenMapProvider"));
							Log.e(tag , "ACTION_GET_TOKEN" +args[0].toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			// Connecting only after every handler is installed means no early event arrives
			// without a handler.
			socket.connect();
		}
		else if(object != null)
		{
			// Already connected: the splash screen is told registration succeeded, with "4.6.0" as
			// currentRev, and no register event is sent for it.
			Log.e(tag , "ACTION_REGISTER: inconnect");
			try {
				if (PsgActivity.getInstance() instanceof SplashActivity)
				{
					JSONObject obj = new JSONObject();
					obj.put("returnCode", 1);
					obj.put("currentRev", BuildConfig.VERSION_NAME);
					listener.onSocketResponse(ACTION_REGISTER, obj);
				}
				// Another screen's own register (the sign-in screen's mode 3) goes out on the open socket.
				else if (startByUser)
					registration(object, ACTION_REGISTER, listener);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * off() runs first and drops every handler, including EVENT_DISCONNECT, so a manual disconnect
	 * runs none of the handlers from connect() and resets their flags itself. The next connect()
	 * builds a new socket and registers them again.
	 */
	public void disconnect() {
		socket.off();
		socket.disconnect();
		registered = false;
		loggingOut = false;
	}
	/**
	 * Silently re-registers the stored passenger after a connect or reconnect that no screen asked
	 * for. The one-shot register handler sets registered for any reply, then acts on returnCode:
	 * 10 logs out and shows the server's msg, 1 refreshes settings and resends work, and any other
	 * code posts EVENT_RECONNECT with that code and drops the connection, also clearing local data
	 * for code 3.
	 */
	private void registerOnReconnect(){
		try{
			UserInfoDB userInfoDB = UserInfoDB.getInstance(this);
			UserInfo user = userInfoDB.getPassengerInfo();
			// With no stored passenger nothing is sent, and only a plain EVENT_RECONNECT is
			// posted.
			if(user != null) {
				JSONObject objectRegister = ServiceUtils.getJSONAuthorise(user, this);
				objectRegister.put("verifyCode", "1");
				socket.on(ACTION_REGISTER, new Emitter.Listener() {
					@Override
					public void call(Object... args) {
						// The handler removes itself first, so only the first register reply is
						// handled.
						socket.off(ACTION_REGISTER);
						// Set before syncUserInfo, syncBookings and sendQueuedRequests, which all
						// go through callSocket and would otherwise just be queued again.
						registered = true;
						Log.i(tag, "EVENT_RECONNECT RECEIVE: " + args[0].toString());
						try {
							JSONObject response = (JSONObject) args[0];
							int returnCode = response.getInt("returnCode");
							if(returnCode == 10)
							{
								logEvent(ACTION_SERVER_MSG, "");
								loggingOut = true;
								bus.post(new SocketEvent(ACTION_SERVER_MSG, response.getString("msg")));
								clearLocalData(QUPService.this);
								disconnect();
							}
							else if(returnCode == 1)
							{
								Gson gson = new Gson();
								RVSSetting rvsSetting = gson.fromJson(response.getJSONObject("rvsSetting").toString(), RVSSetting.class);
								RVSSettingDB rvsSettingDB = RVSSettingDB.getInstance(QUPService.this);
								RVSSetting rvsSettingDb = rvsSettingDB.getRVSSetting();
								UserInfo userInfo = gson.fromJson(response.getJSONObject("info").toString(), UserInfo.class);
								//check config changed then get AllUserInfo
								if(rvsSettingDb == null || rvsSetting.isChanged(rvsSettingDb) || FleetInfoDB.getInstance(QUPService.this).getListPaymentMethod() == null){
									syncUserInfo(userInfo, rvsSetting, new QUpListener() {
										@Override
										public void onSocketResponse(String action, Object response) {
											Log.i(tag, "EVENT_RECONNECT RECEIVE: getAllUserInfo");
										}
										@Override
										public void onRequestNetworkError() {
											Log.i(tag, "EVENT_RECONNECT RECEIVE: getAllUserInfo onRequestNetworkError");
										}
									},response.getString("currentRev"));
								}
								bus.post(new SocketEvent(Socket.EVENT_RECONNECT));
								// Bookings are refreshed only when some booking is already stored,
								// unlike registration(), which always refreshes.
								if (BookDB.getInstance(QUPService.this).isNotEmpty()) {
									syncBookings();
								}
								sendQueuedRequests();
							}
							else
							{
								bus.post(new SocketEvent(Socket.EVENT_RECONNECT, returnCode));
								if(3 == returnCode)
								{
									//force logout
									clearLocalData(QUPService.this);
								}
								// Any other code ends this connection after the bus has been told
								// the code.
								disconnect();
							}
						} catch (Exception e) {
							// A malformed reply still posts a plain EVENT_RECONNECT, as a success
							// does.
							bus.post(new SocketEvent(Socket.EVENT_RECONNECT));
							e.printStackTrace();
						}
					}
				});
				Log.i(tag, "EVENT_RECONNECT SEND: " + objectRegister.toString());
				// The payload travels with the action name as a second argument, as in every other
				// emit here. The emit ack is only logged.
				socket.emit(ACTION_REGISTER, new Object[]{objectRegister, ACTION_REGISTER}, new Ack() {
					@Override
					public void call(Object... args) {
						JSONObject obj = (JSONObject) args[0];
						Log.e(tag, "EVENT_RECONNECT Ack :" + obj);
					}
				});
			}
			else
				bus.post(new SocketEvent(Socket.EVENT_RECONNECT));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Empties the booking, fare, setting, user, recent-location and receipt stores. DeviceDB,
	 * which supplies the server address, and FleetInfoDB are not cleared here.
	 */
	private static void clearLocalData(Context context)
	{
		BookDB.getInstance(context).clear();
		FareLocationDB.getInstance(context).clear();
		FareNormalDB.getInstance(context).clear();
		FleetFareDB.getInstance(context).clear();
		RVSSettingDB.getInstance(context).clear();
		UserInfoDB.getInstance(context).clear();
		RecentLocationDB.getInstance(context).clear();
		ReceiptDB.getInstance(context).clear();
	}

	/**
	 * Arms a one-shot timeout for a request, and does nothing when the listener is null. A new
	 * timeout for the same action cancels the old one, so only the latest request per action can
	 * fail. When it fires on its Timer thread it drops the queued RequestEvent equal to (action,
	 * listener), removes every reply handler for the action, then calls onRequestNetworkError.
	 * With a null action, as for a cancel job, only the callback runs.
	 */
	synchronized void startTimeout(final QUpListener listener, final String action, long timeout) {
		Log.e(tag, "TimerTimeout setupTimeout action :" + action);
		if(listener != null)
        {
			cancelTimer(action);
			// Each timeout gets its own Timer thread, which is ended by cancel() either at the end
			// of run or in cancelTimer.
			final Timer timeoutTimer = new Timer();
			timeoutTimers.put(action, timeoutTimer);
			timeoutTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					Log.e(tag, "TimerTimeout schedule action :" + action);
					if(socket != null && action != null) {
						RequestEvent requestEvent = new RequestEvent(action, listener);
						if(pendingRequests.contains(requestEvent))
							pendingRequests.remove(requestEvent);
						socket.off(action);
					}
					listener.onRequestNetworkError();
					// Ends this request's own timer; a newer request for the same action keeps its own.
					synchronized (QUPService.this) {
						if (timeoutTimers.get(action) == timeoutTimer)
							timeoutTimers.remove(action);
					}
					timeoutTimer.cancel();
				}
			}, timeout);
        }
	}

	/**
	 * Logout goes through callSocket, so it is queued or times out like any other request.
	 * loggingOut is set first so a disconnect during logout is not posted as a SocketEvent. On a
	 * reply the caller gets a null response and local data is cleared. On a timeout the flag is
	 * reset.
	 */
	public void logOut(final QUpListener listener) {
        loggingOut = true;
		JSONObject object = new JSONObject();
		callSocket(object, ACTION_LOG_OUT, new QUpListener() {
			@Override
			public void onSocketResponse(String requestAction, Object response) {
				listener.onSocketResponse(requestAction, null);
				clearLocalData(QUPService.this);
			}

			@Override
			public void onRequestNetworkError() {
				loggingOut = false;
				listener.onRequestNetworkError();
			}
		});
    }
	/**
	 * Called when a reply arrives and from startTimeout before a new timer is armed. A null action
	 * matches the cancel job's timer. Being synchronized, it is safe to call from startTimeout,
	 * which already holds the lock.
	 */
	private synchronized void cancelTimer(String action)
	{
		Log.e(tag , "TimerTimeout cancelTimer");
		Timer timeoutTimer = timeoutTimers.remove(action);
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
	}

	/**
	 * Resends everything queued while offline, once registration has succeeded. Each event goes
	 * through the call that queued it again, with its own listener.
	 */
	private synchronized void sendQueuedRequests()
    {
        if (!pendingRequests.isEmpty()) {
            // Loops over a copy because callSocket re-adds the event to pendingRequests if the
            // socket has dropped again, and iterating the live set could meet it again.
            Set<RequestEvent> pendingRequestsCopy = new HashSet<>(pendingRequests);
            for (RequestEvent event : pendingRequestsCopy) {
                // The event is removed before replay. If the socket is still unusable, the call
                // queues it again, and modes 0 and 1 also get a fresh 5-second timeout when a
                // listener is set.
                pendingRequests.remove(event);
                // Replayed the way it was queued: a one-shot reply listener on "ack" or "chat"
                // would remove their permanent push handlers.
                if (event.getMode() == 1)
                    callSocketWithoutOn(event.getObject(), event.getAction(), event.getListener());
                else if (event.getMode() == 2)
                    callSocketWithoutError(event.getObject(), event.getAction(), event.getListener());
                else
                callSocket(event.getObject(),
                        event.getAction(),
                        event.getListener());
                Log.d(tag, "Call Queue Request: " + event.getAction());
            }
        }
    }
	/**
	 * Request-reply send. It installs a one-shot handler on the action name for the server's
	 * reply, arms a timeout, and emits {object, action}. The reply handler cancels the timeout and
	 * passes args[0], or null for an empty reply, to the listener. When offline or unregistered,
	 * the request is queued with 5 seconds for registration to finish, and a replay re-arms the
	 * full timeout through startTimeout.
	 */
	public void callSocket(Object object, final String action, final QUpListener listener) {
		if (socket.connected() && registered)
		{
			socket.on(action, new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					socket.off(action);
					cancelTimer(action);
					if(listener != null)
					{
						if(args.length > 0)
						{
							Log.i(tag, "RECEIVE: action : " + action + " - " + args[0].toString());
							listener.onSocketResponse(action, args[0]);
						}
						else
							listener.onSocketResponse(action, null);
					}					
				}
			});
			Log.i(tag, "SEND callSocket: action : " + action + " - " + object.toString());
			// Replies get 15000 ms, except createCreditToken, which gets 60000 ms.
			long timer = 15000;
			if(ACTION_CREATE_CREDIT_TOKEN.equals(action))
				timer = 60000;
			startTimeout(listener, action, timer);
			socket.emit(action, new Object[]{object, action}, new Ack() {
				@Override
				public void call(Object... args) {
					JSONObject obj = (JSONObject) args[0];
					Log.e(tag, "Ack :" + obj);
				}
			});
		}
		else
		{
			startTimeout(listener, action, 5000);
			RequestEvent event = new RequestEvent(object, action, listener);
            // Remove-then-add replaces an equal queued event with this newer one, since adding an
            // equal element to a set would keep the old one.
            if (pendingRequests.contains(event)) {
                pendingRequests.remove(event);
            }
            pendingRequests.add(event);
		}
	}
	
	/**
	 * Works like callSocket but never arms a timeout, so it never calls onRequestNetworkError. A
	 * queued request waits for the next successful registration however long that takes. Mode 2
	 * tells sendQueuedRequests to replay it through this method.
	 */
	public void callSocketWithoutError(Object object, final String action, final QUpListener listener) {
		if (socket.connected() && registered)
		{
			socket.on(action, new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					socket.off(action);
					if(listener != null)
					{
						if(args.length > 0)
						{
							Log.i(tag, "RECEIVE: action : " + action + " - " + args[0].toString());
							listener.onSocketResponse(action, args[0]);
						}
						else
							listener.onSocketResponse(action, null);
					}					
				}
			});
			Log.i(tag, "SEND callSocketWithoutError: action : " + action + " - " + object.toString());
			socket.emit(action, new Object[]{object, action}, new Ack() {
				@Override
				public void call(Object... args) {
					JSONObject obj = (JSONObject) args[0];
					Log.e(tag, "Ack :" + obj);
				}
			});
		}
		else
		{
			RequestEvent event = new RequestEvent(object, action, listener);
			event.setMode(2);
			if (pendingRequests.contains(event))
				pendingRequests.remove(event);
			pendingRequests.add(event);
		}
	}
	/**
	 * Fire-and-forget send with no reply handler, used for acks, chat and cancel. Only cancel arms
	 * a 15-second timeout, under the null key, and handleCancelResult stops it when a code-1
	 * cancelResult arrives. Queued sends get a 5-second timeout under the null key when a listener
	 * is given, and mode 1 replays them here.
	 */
	public void callSocketWithoutOn(Object object, final String action, final QUpListener listener) {
		if (socket.connected() && registered)
		{
			Log.i(tag, "SEND callSocketWithoutOn: action : " + action + " - " + object.toString());
			if(action.equals(ACTION_CANCEL_JOB)) {
				startTimeout(listener, null, 15000);
			}
			// A sent chat message waits for the server's "ack" with its id (handleChatAck).
			if(action.equals(ACTION_SEND_MESSAGE))
				saveWaitingAckForChat(((JSONObject) object).optString("id"));
			socket.emit(action, new Object[]{object, action}, new Ack() {
				@Override
				public void call(Object... args) {
					JSONObject obj = (JSONObject) args[0];
					Log.e(tag, "Ack :" + obj);
				}
			});
		}
		else
		{
			startTimeout(listener, null, 5000);
			RequestEvent event = new RequestEvent(object, action, listener);
			event.setMode(1);
			if (pendingRequests.contains(event)) {
				pendingRequests.remove(event);
			}
			pendingRequests.add(event);
		}
	}
	/**
	 * Sends a register event and handles its one reply. Unlike the callSocket family it needs only
	 * a connected socket, since it is the call that sets registered. A reply whose returnCode is
	 * not 1 reaches the listener unchanged. With no connection the listener gets
	 * onRequestNetworkError at once, with no queueing and no timeout.
	 */
	public void registration(final Object object, final String action, final QUpListener listener) {
		if (socket.connected())
		{
			socket.on(action, new Emitter.Listener() {
				@Override
				public void call(Object... args) {
					socket.off(action);
					JSONObject response = (JSONObject) args[0];
					logEvent("RECEIVE", response);
					try {
						int code = response.getInt("returnCode");
						if(code == 1)
						{
							String currentRev = response.getString("currentRev");
							// Set before the syncs and the queue replay below, which send through
							// callSocket only when registered.
							registered = true;
							Gson gson = new Gson();
							UserInfo userInfo = gson.fromJson(response.getJSONObject("info").toString(), UserInfo.class);
							// object must be the JSONObject register payload with a deviceToken
							// key, and that token is kept on the stored user.
							userInfo.setDeviceToken(((JSONObject)object).getString("deviceToken"));
							RVSSetting rvsSetting = gson.fromJson(response.getJSONObject("rvsSetting").toString(), RVSSetting.class);

							String imageUrl = response.has("imagesUrl") ? response.getString("imagesUrl") : null;
							String trackUrl = response.has("trackUrl") ? response.getString("trackUrl") : null;
							String tokenMapProvider = response.has("tokenMapProvider") ? response.getString("tokenMapProvider") : null;
							// Optional URLs and the map token are stored as null when the reply
							// lacks them.
							DeviceDB.getInstance(QUPService.this).addImageUrl(imageUrl, tokenMapProvider,trackUrl);

							RVSSettingDB rvsSettingDB = RVSSettingDB.getInstance(QUPService.this);
							RVSSetting rvsSettingDb = rvsSettingDB.getRVSSetting();
							// Bookings are refreshed on every successful registration.
							syncBookings();
							//first time or config changed
							if(rvsSettingDb == null || rvsSetting.isChanged(rvsSettingDb)){
								syncUserInfo(userInfo, rvsSetting, listener,currentRev);
							}else {
								RVSSettingDB.getInstance(QUPService.this).addRVSSetting(rvsSetting);
								if(listener != null)
									listener.onSocketResponse(action, new JSONObject()
											.put("returnCode", 1)
											.put("currentRev", currentRev));
							}
							// Queued requests are replayed only after success, and after the sync
							// requests have been sent.
							sendQueuedRequests();
						} else if(listener != null) {
							listener.onSocketResponse(action, response);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			logEvent("registration SEND - action :" + action, object);
			socket.emit(action, new Object[]{object, action}, new Ack() {
				@Override
				public void call(Object... args) {
					JSONObject obj = (JSONObject) args[0];
					logEvent("Ack", obj);
				}
			});
		}
		else
		{
			if(listener != null)
				listener.onRequestNetworkError();
		}
	}

	/**
	 * Fetches full user info with callSocket and fills in userId, device token, fleet id and phone
	 * format from the registration reply, then stores the result. The RVS setting is saved only
	 * after this fetch succeeds, so when none was stored before and the fetch fails, the next
	 * registration finds none and fetches again. The listener gets returnCode 1 and currentRev
	 * under ACTION_REGISTER.
	 */
	private void syncUserInfo(final UserInfo userInfo, final RVSSetting rvsSetting, final QUpListener listener, final String currentRev) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("userId", userInfo.getUserId());
		jsonObject.put("fleetId", userInfo.getFleetId());
		//getAllUserInfo
		callSocket(jsonObject, ACTION_GET_USER_INFO, new QUpListener() {
			@Override
			public void onSocketResponse(String action, Object response) {
				try {
					socket.off(action);
					Gson gson = new Gson();
					UserInfo userInfoResponse = gson.fromJson(response.toString(), UserInfo.class);
					userInfoResponse.setUserId(userInfo.getUserId());
					userInfoResponse.setDeviceToken(userInfo.getDeviceToken());
					userInfoResponse.setFleetId(userInfo.getFleetId());
					userInfoResponse.setPhoneFormat(userInfo.getPhoneFormat());
					RecentLocationDB recentLocationDB = RecentLocationDB.getInstance(QUPService.this);
							// The home and frequent addresses from the profile replace the
							// recent-location store's saved places.
							recentLocationDB.addHomeAndFreQuentLocation(
							userInfoResponse.getHomeAddressModel(),
							userInfoResponse.getFrequentAddress());
					RVSSettingDB.getInstance(QUPService.this).addRVSSetting(rvsSetting);
					FleetInfoDB.getInstance(QUPService.this).addFleetInfo(userInfoResponse.getFleetInfo());
					UserInfoDB.getInstance(QUPService.this).addPassengerInfo(userInfoResponse);
					if(listener != null)
						listener.onSocketResponse(ACTION_REGISTER, new JSONObject().put("returnCode", 1).put("currentRev", currentRev));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onRequestNetworkError() {
				if(listener != null)
					listener.onRequestNetworkError();
			}
		});
	}
	/**
	 * Fetches the booking list using ServiceUtils.getJSONGetListBook(20, 0) and replaces BookDB
	 * with it: the store is cleared first, then the "booking" and "reservation" arrays are added
	 * in turn. A reply missing "booking" throws after the clear and leaves BookDB empty, and a
	 * timeout is ignored.
	 */
	private void syncBookings() {
		callSocket(ServiceUtils.getJSONGetListBook(20,0), ACTION_GET_LIST_ALL_BOOKING, new QUpListener() {
			@Override
			public void onSocketResponse(String action, Object response) {
				try {
					BookDB.getInstance(QUPService.this).clear();
					// The Book type adapter is required for both arrays, which share the Book
					// model.
					Gson gson = new GsonBuilder().registerTypeAdapter(Book.class, new Book.BookingTypeAdapter()).create();
					JSONArray arrBook = ((JSONObject) response).getJSONArray("booking");
					if (arrBook.length() > 0) {
						List<Book> listBookings = gson.fromJson(arrBook.toString(), new TypeToken<List<Book>>() {}.getType());
						BookDB.getInstance(QUPService.this).addListBooking(listBookings);
						notifyBookingUpdate(listBookings);
					}
					JSONArray arrReservations = ((JSONObject) response).getJSONArray("reservation");
					if (arrReservations.length() > 0) {
						List<Book> listBookings = gson.fromJson(arrReservations.toString(), new TypeToken<List<Book>>() {}.getType());
						BookDB.getInstance(QUPService.this).addListBooking(listBookings);
						notifyBookingUpdate(listBookings);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onRequestNetworkError() {
			}
		});
	}

	/**
	 * Posts an UpdateBookEvent only when the current screen is MyBookDetailActivity and the list
	 * contains its booking id, and only for the first match. Exceptions, such as a null book on
	 * that screen, are swallowed.
	 */
	private void notifyBookingUpdate(List<Book> listLB)
	{
		try {
			if(PsgActivity.getInstance() instanceof MyBookDetailActivity)
			{
				MyBookDetailActivity myBookDetailActivity = ((MyBookDetailActivity)(PsgActivity.getInstance()));
				Book book = myBookDetailActivity.getBook();
				for(Book bookTemp : listLB)
				{
					if(bookTemp.getBookId().equals(book.getBookId()))
					{
						bus.post(new UpdateBookEvent(bookTemp));
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * EVENT_RECONNECT with code 7 is posted only when NumberUtils.isOlderVersion(minRevSupport,
	 * VERSION_NAME) holds. The socket is closed whenever minRevSupport is present, whatever the
	 * comparison gives.
	 */
	private void handleForceUpdate(final Object object) {
		try {
			Log.d(tag, "onForceUpdate: " + object.toString());
			JSONObject obj = (JSONObject) object;
			String minRevSupport = obj.getString("minRevSupport");
			if(NumberUtils.isOlderVersion(minRevSupport, BuildConfig.VERSION_NAME))
				bus.post(new SocketEvent(Socket.EVENT_RECONNECT, 7));
			disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void handlePickUp(final Object object) {
		// The payload is used directly as the booking id.
		final String bookId = String.valueOf(object);
		Book book = BookDB.getInstance(QUPService.this).getBooking(bookId);
		if(book != null) {
			// The stored row and the in-memory copy are both set to IN_CAR, so the notification is
			// built from a book that carries the new status. Unknown ids are ignored.
			BookDB.getInstance(QUPService.this).updateStatus(bookId, Book.IN_CAR);
			book.setStatus(Book.IN_CAR);
			String msg = getString(R.string.booking_status_description, getString(R.string.status_pickup));
			notificationManager.pushNotificationBook(book, msg);
		}
	}

	private void handleDropOff(final Object object) {
		JSONObject obj = (JSONObject) object;
		try {
			String bookId = obj.getString("bookId");
			Book book = BookDB.getInstance(QUPService.this).getBooking(bookId);
			if (book != null) {
				Gson gson = new Gson();
				// The new destination comes from the push and is saved with the drop-off status in
				// one database call.
				BookingLocation destination = gson.fromJson(obj.getJSONObject("destination").toString(),BookingLocation.class);
				book.setDestination(destination);
				//update Book
				book.setStatus(Book.DROP_OFF);
				BookDB.getInstance(QUPService.this).updateStatusDropOff(bookId, destination);
				String msg = getString(R.string.booking_status_description, getString(R.string.status_drop_off));
				notificationManager.pushNotificationBook(book, msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves and announces a destination change for a known booking. isDriver picks whether the
	 * text credits the driver or the dispatcher, and unknown bookings are ignored.
	 */
	private void handleDestinationUpdate(final Object object, boolean isDriver) {
		JSONObject obj = (JSONObject) object;
		try {
			String bookId = obj.getString("bookId");
			Book book = BookDB.getInstance(QUPService.this).getBooking(bookId);
			if (book != null) {
				Gson gson = new Gson();
				BookingLocation destination = gson.fromJson(obj.getJSONObject("destination").toString(),BookingLocation.class);
				book.setDestination(destination);
				BookDB.getInstance(QUPService.this).updateDestination(bookId, destination);
				String msg;
				if(isDriver)
					msg = getString(R.string.edit_booking_by_driver);
				else
					msg = getString(R.string.edit_booking_by_dispatcher);
				notificationManager.pushNotificationBook(book,msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void sendAck(String id) {
		// The id string itself is the payload. A null listener means no timeout, and while offline
		// the ack is queued as mode 1 until the next registration.
		callSocketWithoutOn(id, ACTION_ACK, null);
	}

	private void handleCancelResult(final Object object) {
		try {
			JSONObject obj = (JSONObject) object;
			int code = obj.getInt("code");
			if(code == 1)
			{
				// null is the key of the timeout that callSocketWithoutOn arms for a cancel
				// request, so this stops it. Other codes leave that timer running and ignore the
				// result.
				cancelTimer(null);
				String bookId = obj.getString("bookId");
				HandleServerAction.deleteRemind(QUPService.this, bookId);
				BookDB.getInstance(QUPService.this).deleteBooking(bookId);
				bus.post(new CancelResponseEvent(obj));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores and announces a driver's chat message for a known booking, then acks it back to the
	 * driver with a payload built from the booking's driver id, fleet, driver phone and the
	 * message id. Messages for unknown bookings are dropped without an ack.
	 */
	private void handleChatMessage(final Object object) {
		JSONObject obj = (JSONObject) object;
		try {
			String bookId = obj.getString("bookId");
			Book book = BookDB.getInstance(QUPService.this).getBooking(bookId);
			if(book != null)
			{
				String notes = obj.getString("body");
				String msgId = obj.getString("id");
				// createTime is the device's receive time, formatted for display.
				String createTime = DateUtils.formatDate(DateUtils.formatDatePickUpTime(new Date()), QUPService.this);
				Message message = new Message(msgId, false, notes, createTime, 1);
				message.setBookId(bookId);
				BookDB.getInstance(QUPService.this).addMessageReceiver(message, bookId);
				bus.post(message);
				notificationManager.pushNotificationMessage(bookId, notes);
				String driverUserId = book.getDriverUserId();
				String fleetId = book.getFleetId();
				String driverPhone = book.getDriverPhone();
				callSocketWithoutOn(ServiceUtils.getJSONSendMessage(driverUserId, fleetId, bookId, driverPhone, null, msgId), ACTION_ACK, null);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void handleEditBook(final Object object) {
		JSONObject obj = (JSONObject) object;
		try {
			// The ack goes out before the edit is handled, so a failure while handling does not
			// stop the ack.
			sendAck(obj.getString("id"));
			JSONObject info = obj.getJSONObject("info");
			HandleServerAction.onEditBookCC(info, this,notificationManager);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void handleUpdateBook(final Object object) {
		JSONObject obj = (JSONObject) object;
		try {
			String id = obj.getString("id");
			sendAck(id);
			JSONObject objBooking = obj.getJSONObject("info");
			// Reservation updates are not given the notification manager.
			HandleServerAction.onUpdateBookReservation(objBooking, QUPService.this);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void handleNewBooking(final Object object) {
		JSONObject obj = (JSONObject) object;
		Gson gson = new GsonBuilder().registerTypeAdapter(Book.class, new Book.BookingTypeAdapter()).create();
		try {
			String id = obj.getString("id");
			// The envelope is acked even when it has no info object.
			sendAck(id);
			if(obj.has("info"))
			{
				Book book = gson.fromJson(obj.getJSONObject("info").toString(), new TypeToken<Book>() {}.getType());
				//Add new created booking
				if(book != null && !TextUtils.isEmpty(book.getBookId()))
				{
					BookDB.getInstance(QUPService.this).addBook(book);
					String msg;
					if(book.getStatus() == Book.PRE)
						msg = getString(R.string.request_reservation_success);
					else
						msg = getString(R.string.request_success);
					notificationManager.pushNotificationBook(book, msg);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    /**
     * Ack ids have the form "prefix-rest", and only "chat" ids are handled. For example, "chat-42"
     * splits to "chat", and checkExistedPacketForChat returns 1 only if that id was still 0
     * (waiting). A duplicate ack, or one arriving after the 8-second timeout set it to -1,
     * therefore changes nothing. An id with no "-" is its own prefix.
     */
    private void handleChatAck(final Object object) {
		JSONObject obj = (JSONObject) object;
		
		String prefix;
		try {
			String orderId = obj.getString("id");
			prefix = orderId.split("-")[0];
			switch (prefix) {
			case "chat":
				int result = checkExistedPacketForChat(orderId);
				if(result == 1) {//first ack for this message
					BookDB.getInstance(QUPService.this).updateMessageStatus(orderId, 1);
					Message message = new Message(orderId, true, null, null, 1);
					bus.post(message);
				}
				break;

			default:
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
	private void logEvent(final String event, final Object object) {
	}

	/**
	 * Unregisters before disconnecting. disconnect() removes the handlers first, so no disconnect
	 * SocketEvent is posted during teardown.
	 */
	@Override
	public void onDestroy() {
		bus.unregister(this);
		disconnect();
		Log.d(tag, "onDestroy");
		super.onDestroy();
	}
	//region handle Ack for chat;================================================================================================================================
    public synchronized void saveWaitingAckForChat(String orderId) {
    	// Marks the message as waiting (0) and schedules RequestTimerTaskForChat on a new Timer.
    	// restTime is 8000 ms minus the near-zero gap between the two clock reads, floored at 0,
    	// so the check runs about 8 seconds later. Saving the same id again resets it to 0.
    	chatAckStatus.put(orderId, 0);
		long startMillis = System.currentTimeMillis();
		long restTime = 8000 - (System.currentTimeMillis() - startMillis);
		restTime = restTime >= 0 ? restTime : 0;
		Log.e(tag ,  orderId + "--luuSaveAck");
		new Timer().schedule(new RequestTimerTaskForChat(orderId), restTime);
	}

	/**
	 * After the wait, flips a still-waiting message to failed: -1 in the map, status 0 in BookDB,
	 * and a posted Message with status 0. A message that was already acked (1) is left alone.
	 */
	public class RequestTimerTaskForChat extends TimerTask {
		private String orderId;
		public RequestTimerTaskForChat(String key)
		{
			orderId = key;
		}
		@Override
	    public void run() {
			Log.e(tag ,  orderId + "--check");
			boolean isTimeout = checkPacketTimeoutForChat(orderId);
			if(isTimeout)
			{//no ack received: mark the message as failed
				BookDB.getInstance(QUPService.this).updateMessageStatus(orderId, 0);
				Message message = new Message(orderId, true, null, null, 0);
				bus.post(message);
			}		
		}
	}
	/**
	 * Returns 1 and moves the entry from 0 to 1 only for a waiting message. An acked, timed-out or
	 * unknown id gives 0. The scan is linear, and the value is changed through the map entry.
	 */
	public synchronized int checkExistedPacketForChat(String orderId) {
		Log.e(tag ,  "checkExistedPacket start" +  orderId);
    	if(chatAckStatus != null && !chatAckStatus.isEmpty() )
    	{
    		 for (Map.Entry<String, Integer> entry : chatAckStatus.entrySet()) 
    		 {
    			 String key = entry.getKey();
    			 if(key.equals(orderId))
    			 {
    				 int value = entry.getValue();
    				 if(value == 0)
    				 {
    					 entry.setValue(1);
    					 return 1;
    				 }
    				 return 0;
    			 }
    		 }
    	}
		Log.e(tag ,  "checkExistedPacket end");
		return 0;
	}
	/**
	 * Returns true and moves the entry from 0 to -1 only for a waiting message. Because this
	 * method and checkExistedPacketForChat share the lock, whichever of the ack and the timeout
	 * runs first decides the state, and the other then sees a non-zero value.
	 */
	public synchronized boolean checkPacketTimeoutForChat(String orderId) {
		Log.e(tag ,  "checkPacketTimeout start" +  orderId);
		if(chatAckStatus != null && !chatAckStatus.isEmpty() )
    	{
            for (Map.Entry<String, Integer> entry : chatAckStatus.entrySet()) 
            {
            	String key = entry.getKey();
            	if(key.equals(orderId))
	   			 {
            		int value = entry.getValue();
	    			if(value == 0)
	    			{//ack not received yet
	    				entry.setValue(-1);
	    				return true;
	    			}
	   			 }
            } 
    	}
		Log.e(tag ,  "checkPacketTimeout end");
		return false;
	}
	//end region=======================================================================================================================================

	private void reportConnected()
	{
		// Writes a "connected" analytics report with the stored phone, user id, DeviceDB's fleet
		// id and the device id. It is called on first connect and on every reconnect.
		String fleetId = DeviceDB.getInstance(this).getFleetId();
		ReportManager.writeEventReport("connected",
				UserInfoDB.getInstance(this).getFullPhone(),
				UserInfoDB.getInstance(this).getUserId(),
				fleetId,
				DeviceUtils.getDeviceId(this),null,BuildConfig.APP_ID);
	}
	private void reportDisconnected()
	{
		// The same report as reportConnected under "disconnected". It is called from the
		// EVENT_DISCONNECT handler and from onTaskRemoved.
		String fleetId = DeviceDB.getInstance(this).getFleetId();
		ReportManager.writeEventReport("disconnected",
				UserInfoDB.getInstance(this).getFullPhone(),
				UserInfoDB.getInstance(this).getUserId(),
				fleetId,
				DeviceUtils.getDeviceId(this),null,BuildConfig.APP_ID);
	}

	@dagger.Module(addsTo = ActivityModule.class, injects = QUPService.class)
    public static class QUpServiceModule {

    }
}
