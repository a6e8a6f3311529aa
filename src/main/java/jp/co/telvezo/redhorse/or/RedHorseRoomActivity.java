/*
 * Base activity for a connection room: it turns ORRoom listener callbacks into UI changes, then
 * calls subclass hooks. Each callback reruns its work through runOnUiThread. That work locks or
 * unlocks rotation, shows or removes a reconnecting overlay, and queues dialogs. Dialogs are shown
 * and dismissed by posting negative event codes to handleUIEvent, and each dialog is found again
 * by its tag string. User answers come back through onAccept and onReject, which route by tag into
 * _handler, which drives the controller given to setController.
 */
package jp.co.telvezo.redhorse.or;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import jp.co.telvezo.orkit.ORRoom;
import jp.co.telvezo.orkit.ui.ORCommonView;
import jp.co.telvezo.redhorse.R;
import jp.co.telvezo.redhorse.RedHorseApplication;
import jp.co.telvezo.redhorse.activity.ActivityRotationLocker;
import jp.co.telvezo.redhorse.dialog.InquireDialogFragment;
import jp.co.telvezo.redhorse.dialog.ProgressDialogFragment;
import jp.co.telvezo.redhorse.dialog.TransferDialogFragment;
import jp.co.telvezo.redhorse.gadget.SupportCustomActivity;
import jp.co.telvezo.redhorse.util.PhoneStateUtils;

public abstract class RedHorseRoomActivity
    extends SupportCustomActivity
    implements ORRoom.IListener
    , InquireDialogFragment.ICallback
    , TransferDialogFragment.ICallback
    , View.OnClickListener
{
  static private final String TAG = RedHorseRoomActivity.class.getName();

  static protected final String DLG_TAG_PROGRESS = "progress";
  static protected final String DLG_TAG_DISCONNECT = "disconnect";
  static protected final String DLG_TAG_RECONNECT = "reconnect";
  static protected final String DLG_TAG_CANCEL = "cancel";
  static protected final String DLG_TAG_CON_ERROR = "con_error";

  /**
   * Codes handled by handleUIEvent. Each show code builds the dialog of one tag above, while
   * WHAT_DISMISS_DLG serves any tag named in its bundle.
   */
  static protected final int WHAT_DISMISS_DLG = -1;
  static protected final int WHAT_SHOW_PROGRESS = -2;
  static protected final int WHAT_SHOW_DISCONNECT = -3;
  static protected final int WHAT_SHOW_RECONNECT = -4;
  static protected final int WHAT_SHOW_CON_ERROR = -5;
  static protected final int WHAT_SHOW_CANCEL = -6;

  /**
   * Bundle keys for the progress message and for the tag of the dialog to dismiss, read back in
   * handleUIEvent.
   */
  static private final String DLG_HANDLE_KEY_MSG = "msg";
  static private final String DLG_HANDLE_KEY_TAG = "tag";

  /**
   * Must be set through setController before any dialog answer or phone event reaches _handler,
   * which calls it directly.
   */
  private ORRoom.IController _controller;
  /**
   * _reconnectingView is non-null exactly while the overlay is attached, and _isReconnecting
   * mirrors that so subclasses can read it.
   */
  private View _reconnectingView = null;
  protected boolean  _isReconnecting = false;

  public void setController( ORRoom.IController controller )
  {
    _controller = controller;
  }

  /**
   * On session expiry it locks rotation, drops the overlay and offers the connection error dialog,
   * whose answers become retry or giveUp.
   */
  @Override public void onDidExpired()
  {
    runOnUiThread( new Runnable() {
      @Override public void run()
      {
        Log.d( TAG, "onDidExpired" );
        setRotateLock( true );
        hideReconnectingView();
        showConnectionErrorDialog();
        onExpireToConnect();
      }
    } );
  }

  /**
   * Locks rotation and replaces the overlay with the reconnect dialog, which is answered through
   * the same retry and giveUp routes as the error dialog.
   */
  @Override public void onDidDisconnect()
  {
    runOnUiThread( new Runnable()
    {
      @Override public void run()
      {
        Log.d( TAG, "onDidDisconnect" );
        setRotateLock( true );
        hideReconnectingView();
        RedHorseApplication app = (RedHorseApplication)getApplication();
        showReconnectDialog();
        onDisconnect();
      }
    } );
  }

  /**
   * Rotation is unlocked again. The overlay is hidden only when getTaskRecord() is false, because
   * when it is true retry shows the subclass reconnect view instead of the overlay.
   */
  @Override public void onDidConnect()
  {
    runOnUiThread( new Runnable()
    {
      @Override public void run()
      {
        Log.d( TAG, "onDidConnect" );
        setRotateLock( false );
        RedHorseApplication app = (RedHorseApplication)getApplication();
        if( !app.getTaskRecord() ) {
          hideReconnectingView();
        }
        onReconnect();
      }
    } );
  }

  /**
   * Also dismisses the progress dialog that _handler.disconnect may have shown.
   */
  @Override public void onDidClose()
  {
    runOnUiThread( new Runnable()
    {
      @Override public void run()
      {
        Log.d( TAG, "onDidClose" );
        hideReconnectingView();
        dismissDlgFragment( DLG_TAG_PROGRESS );
        onClose();
      }
    } );
  }

  /**
   * Only the overlay's cancel button is given this listener in showReconnectingView. Confirming
   * the resulting cancel dialog reaches _handler.cancel.
   */
  @Override public void onClick( View view )
  {
    if ( view.getId() == R.id.btn_cancel ) {
      // reconnectViewでキャンセルボタンを押したとき
      RedHorseRoomActivity.this.showCancelDialog();
    }
  }

  /* ------------------------------------------------------ *
   * Dialog interface
   * ------------------------------------------------------ */
  @Override public void onAccept( String tag )
  {
    // The dialog is dismissed for any tag, including tags the switch below ignores.
    dismissDlgFragment( tag );
    // The label passed as the accept argument of showDialog is Yes for cancel and disconnect,
    // Reconnect for the reconnect dialog and Retry for the error dialog.
    switch( tag ) {
      case DLG_TAG_CANCEL:
        _handler.cancel();
        break;
      case DLG_TAG_DISCONNECT:
        _handler.disconnect();
        break;
      case DLG_TAG_RECONNECT:
      case DLG_TAG_CON_ERROR:
        _handler.retry();
        break;
    }
  }

  @Override public void onReject( String tag )
  {
    dismissDlgFragment( tag );
    // Rejecting the disconnect dialog only dismisses it. Rejecting cancel resumes the controller,
    // and rejecting reconnect or error gives up.
    switch( tag ) {
      case DLG_TAG_CANCEL:
        _handler.resume();
        break;
      case DLG_TAG_RECONNECT:
      case DLG_TAG_CON_ERROR:
        _handler.giveUp();
        break;
    }
  }

  @Override public void onDismiss(String tag)
  {
  }

  /* ------------------------------------------------------ *
   * Dialog
   * ------------------------------------------------------ */
  final private IRoomHandler _handler = new IRoomHandler()
  {
    @Override public void pause()
    {
      _controller.pause();
    }
    @Override public void resume()
    {
      _controller.resume();
    }
    @Override public void cancel()
    {
      _controller.cancel();
    }
    // Shows the subclass reconnect view when the task record flag is set, and otherwise the
    // overlay, before asking the controller to reconnect. onDidConnect later hides the overlay.
    @Override public void retry()
    {
      RedHorseApplication app = (RedHorseApplication)getApplication();
      boolean task = app.getTaskRecord();
      if( task ) {
        RedHorseRoomActivity.this.onShowReconnectView();
      } else {
        RedHorseRoomActivity.this.showReconnectingView();
      }
      _controller.reconnect();
    }
    // The controller is told first, then onGiveUp is posted to the UI thread.
    @Override public void giveUp()
    {
      _controller.giveUp();
      runOnUiThread( new Runnable()
      {
        @Override public void run()
        {
          onGiveUp();
        }
      });
    }
    // The progress dialog appears only when the controller reports true, and onDidClose later
    // dismisses it. The phone listener also reaches this path.
    @Override public void disconnect()
    {
      Log.d( TAG, "disconnect" );
      if ( _controller.disconnect() ) {
        showProgress( getString( R.string.orcp1_disconnect_progress_message ) );
      }
    }
  };

  /* ------------------------------------------------------ *
   * handleUIEvent
   * ------------------------------------------------------ */
  @Override protected void handleUIEvent( int code, Bundle data )
  {
    // Builds or tears down the dialog for each code. Codes not listed do nothing.
    switch( code ) {
      case WHAT_DISMISS_DLG: {
        // Data is non-null here because dismissDlgFragment always supplies a bundle. The
        // dialog-show codes are sent with null data and never read it.
        String tag = data.getString( DLG_HANDLE_KEY_TAG );
        Fragment frgmnt = getFragmentManager().findFragmentByTag(tag);
        // With no fragment under the tag (never shown or already removed), the dismiss does
        // nothing, so repeated dismisses of one tag have no effect.
        if( null != frgmnt ) {
          if( frgmnt instanceof DialogFragment ) {
            DialogFragment dlgfrgmnt = (DialogFragment) frgmnt;
            Dialog dialog = dlgfrgmnt.getDialog();
            if (null != dialog) {
              // For a plain DialogFragment, such as the progress fragment, onDismiss is invoked
              // directly with its live dialog.
              dlgfrgmnt.onDismiss(dialog);
            }
          }
          // A TransferDialogFragment, which showDialog places into R.id.dialog_container, is
          // removed through its own dismiss with the fragment manager.
          if( frgmnt instanceof TransferDialogFragment ) {
            TransferDialogFragment fragment = (TransferDialogFragment) frgmnt;
            fragment.dismiss(getFragmentManager());
          }
        }
      } break;

      /* ----------------------------------------
       * Progress dialog.
       * ---------------------------------------- */
      case WHAT_SHOW_PROGRESS: {
        String msg = data.getString( DLG_HANDLE_KEY_MSG );
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        // Not cancelable, so the progress dialog stays until it is dismissed by its tag, for
        // example in onDidClose.
        fragment.setCancelable( false );
        fragment.show( getFragmentManager(), DLG_TAG_PROGRESS, msg );
      } break;

      /* ----------------------------------------
       * Disconnect dialog.
       * ---------------------------------------- */
      case WHAT_SHOW_DISCONNECT: {
        // The title is null. The fourth argument is the negative label and the fifth the accept
        // label that onAccept answers.
        RedHorseRoomActivity.this.showDialog( DLG_TAG_DISCONNECT
            , null
            , getString( R.string.orcp1_disconnect_dialog_message )
            , getString( R.string.orcp1_disconnect_dialog_button_no )
            , getString( R.string.orcp1_disconnect_dialog_button_yes )
        );
      } break;
      /* ----------------------------------------
       * Reconnect dialog.
       * ---------------------------------------- */
      case WHAT_SHOW_RECONNECT: {
        RedHorseRoomActivity.this.showDialog( DLG_TAG_RECONNECT
            , null
            , getString( R.string.orcp1_reconnect_dialog_message )
            , getString( R.string.orcp1_reconnect_dialog_button_exit )
            , getString( R.string.orcp1_reconnect_dialog_button_reconnect )
        );
      } break;
      /* ----------------------------------------
       * Connection error dialog.
       * ---------------------------------------- */
      case WHAT_SHOW_CON_ERROR: {
        RedHorseRoomActivity.this.showDialog( DLG_TAG_CON_ERROR
            , null
            , getString( R.string.orcp1_failure_dialog_message )
            , getString( R.string.orcp1_failure_dialog_button_exit )
            , getString( R.string.orcp1_failure_dialog_button_retry )
        );
      } break;
      /* ----------------------------------------
       * Cancel dialog.
       * ---------------------------------------- */
      case WHAT_SHOW_CANCEL: {
        RedHorseRoomActivity.this.showDialog( DLG_TAG_CANCEL
            , null
            , getString( R.string.sdp_cancel_dialog_message )
            , getString( R.string.sdp_cancel_dialog_button_no )
            , getString( R.string.sdp_cancel_dialog_button_yes )
        );
      } break;
    }
  }

  /**
   * 電話着信のリスナーを登録
   */
  protected void registerPhoneStateListener()
  {
    // Register and unregister pass the same listener instance and the application context, so the
    // two calls match.
    PhoneStateUtils.Companion.registerListener( getApplicationContext() , _phoneStateListener ) ;
  }

  /**
   * 電話着信のリスナーを解除
   */
  protected void unregisterPhoneStateListener()
  {
    PhoneStateUtils.Companion.unregisterListener( getApplicationContext() , _phoneStateListener ) ;
  }

  /**
   * ユーザーへの確認画面を表示
   */
  protected void showDisconnectDialog()
  {
    // 表示済みの場合は、何もしない
    if ( isDlgFragmentShowing( DLG_TAG_DISCONNECT ) ) {
      return;
    }

    sendUIEvent( WHAT_SHOW_DISCONNECT, null );
  }

  /**
   * ユーザーへの確認画面を閉じる
   */
  protected void dismissDisconnectDialog()
  {
    dismissDlgFragment( DLG_TAG_DISCONNECT );
  }

  private void showReconnectDialog()
  {
    if( isDlgFragmentShowing( DLG_TAG_RECONNECT ) ){
      return;
    }

    sendUIEvent( WHAT_SHOW_RECONNECT, null);
  }

  private void dismissReconnectDialog()
  {
    dismissDlgFragment( DLG_TAG_RECONNECT );
  }

  /**
   * Inflated with a null parent and added on top of the subclass's content frame. The null check
   * means repeated calls attach only one overlay.
   */
  private void showReconnectingView() {
    if (_reconnectingView == null) {
      _isReconnecting = true;
      _reconnectingView = getLayoutInflater().inflate(R.layout.view_reconnect, null);
      View button = _reconnectingView.findViewById(R.id.btn_cancel);
      button.setOnClickListener(this);
      getContentFrameLayout().addView(_reconnectingView);
    }
  }

  /**
   * Forgetting the view lets the next showReconnectingView inflate a fresh one.
   */
  private void hideReconnectingView() {
    if (_reconnectingView != null) {
      _isReconnecting = false;
      getContentFrameLayout().removeView(_reconnectingView);
      _reconnectingView = null;
    }
  }

  // キャンセルダイアログ表示
  protected void showCancelDialog()
  {
    // 表示済みの場合は、何もしない
    if ( isDlgFragmentShowing( DLG_TAG_CANCEL ) ) {
      return;
    }
    // ダイアログを表示
    sendUIEvent(WHAT_SHOW_CANCEL, null);
  }

  // キャンセルダイアログを閉じる
  protected void dismissCancelDialog()
  {
    dismissDlgFragment( DLG_TAG_CANCEL );
  }

  private void showConnectionErrorDialog()
  {
    if( isDlgFragmentShowing( DLG_TAG_CON_ERROR ) ) {
      return;
    }
    sendUIEvent(WHAT_SHOW_CON_ERROR, null);
  }

  private void dismissConnectionErrorDialog()
  {
    dismissDlgFragment( DLG_TAG_CON_ERROR );
  }

  /**
   * Always returns true. The tag given here is the one isDlgFragmentShowing and dismissDlgFragment
   * look up later.
   */
  protected boolean showDialog( String tag, String title, String msg, String navi, String accept )
  {
    TransferDialogFragment transferDialogFragment = TransferDialogFragment.Companion.newInstance(this, title, msg, navi, accept);
    transferDialogFragment.show(R.id.dialog_container, getFragmentManager(), tag);
    return true;
  }

  /**
   * A TransferDialogFragment (what showDialog places) shows while it is added; a DialogFragment
   * while its dialog shows.
   */
  protected boolean isDlgFragmentShowing( String tag )
  {
    Fragment frgmnt = getFragmentManager().findFragmentByTag( tag );

    if( null != frgmnt ) {
      if( frgmnt instanceof TransferDialogFragment ) {
        return frgmnt.isAdded();
      }
      DialogFragment dlgfrgmnt = (DialogFragment) frgmnt;
      Dialog dialog = dlgfrgmnt.getDialog();
      return ( (null != dialog) && dialog.isShowing() );
    }

    // No fragment under the tag counts as not showing.
    return false;
  }

  protected void dismissDlgFragment( String tag )
  {
    // Dismissal is deferred to handleUIEvent, and the tag travels in the bundle.
    Bundle data = new Bundle();
    data.putString( DLG_HANDLE_KEY_TAG, tag );

    sendUIEvent( WHAT_DISMISS_DLG, data );
  }

  protected void showProgress( String msg )
  {
    // 表示済みの場合は、何もしない
    if( isDlgFragmentShowing( DLG_TAG_PROGRESS ) ) {
      return;
    }

    Bundle data = new Bundle();
    data.putString( DLG_HANDLE_KEY_MSG, msg );
    sendUIEvent( WHAT_SHOW_PROGRESS, data );
  }

  // ロックの設定
  protected void setRotateLock( boolean isLock )
  {
    // Locked while the expiry and disconnect dialogs are offered, and unlocked in onDidConnect.
    ActivityRotationLocker.setRotationLock( this , isLock ) ;
  }

  /**
   * getContentFrameLayout must return the frame that hosts the overlay. The onExpireToConnect,
   * onGiveUp, onDisconnect, onClose and onReconnect hooks each run inside a runOnUiThread block
   * after this class has updated its own views.
   */
  abstract protected FrameLayout getContentFrameLayout();
  abstract protected void onExpireToConnect();
  abstract protected void onGiveUp();
  abstract protected void onDisconnect();
  abstract protected void onClose();
  abstract protected void onReconnect();
  abstract protected void onShowReconnectView();

  /**
   * Adds disconnect to the handler methods that _handler implements.
   */
  private interface IRoomHandler
          extends ORCommonView.IHandler
  {
    void disconnect();
  }

  /* ---------------------------------------------------------- *
   * PhoneState Listener
   * ---------------------------------------------------------- */
  private final PhoneStateUtils.IListener _phoneStateListener = new PhoneStateUtils.IListener() {
    // An accepted phone call ends the session through the same disconnect path as the dialog,
    // while a refused call changes nothing.
    @Override public void onAccept() {
      _handler.disconnect() ;
    }
    @Override public void onRefuse() {
    }
  };
}
