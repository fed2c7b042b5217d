/*
 * Runs the launch screen. After the first layout pass it plays or skips the splash, then
 * runStartupChecks asks for camera permission, checks geo-activation, and shows the welcome panel
 * or the account panel. The account panel loads the library profile through DataLoadCallback,
 * which chains to BranchLoadCallback and PatronLoadCallback; those write directly into the
 * package-visible view fields and flags declared here. Each permission request stores its callback
 * in a field and resumes from onRequestPermissionsResult. startupPending decides whether
 * runStartupChecks may run, and awaitingPermission keeps onRestart from re-arming it while a
 * permission request or location fix is outstanding.
 */
package ca.caltedor.meescan;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.List;

import ca.caltedor.meescan.c84068422.R;

public class OpeningActivity extends AppCompatActivity {

    private View parentView;
    private ImageView backgroundView;
    private ImageView logoView;
    private TextView copyrightView;
    private View welcomeView;
    private View accountView;

    /**
     * The views below are package-visible so the load callbacks can show, hide, dim and fill them
     * directly.
     */
    ProgressBar patronProgress;
    TextView patronText;
    TextView patronTitle;

    ProgressBar branchProgress;
    TextView branchText;
    TextView branchTitle;
    RelativeLayout branchInfo;

    ProgressBar libraryProgress;
    TextView libraryText;
    TextView libraryTitle;

    Button startButton;
    Button tryAgainButton;

    /**
     * Each field holds the caller of the latest request of its kind until
     * onRequestPermissionsResult invokes it; a newer request of the same kind replaces it.
     */
    private BooleanCallback locationCallback;
    private BooleanCallback cameraCallback;
    private BooleanCallback bluetoothCallback;

    private TextView locationWarning;
    private ProgressBar geoProgress;
    private Intent launchIntent;
    Button gpsHelpButton;
    ImageButton loginHistoryButton;
    ImageButton feedbackButton;

    /**
     * Refers to this activity, for the Intent and dialog constructors used in the callbacks.
     */
    final Context context = this;

    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult to pick the
     * stored callback.
     */
    private final int locationRequestCode = 1;
    private final int cameraRequestCode = 2;
    private final int bluetoothRequestCode = 3;

    private final int locationResultCode = 1;
    private final int cameraResultCode = 2;
    private final int bluetoothResultCode = 3;

    /**
     * Only this request code is handled in onActivityResult.
     */
    private final int loginHistoryRequestCode = 4;

    /**
     * Set when the splash ends by either path, so the layout listener never plays it a second
     * time.
     */
    private boolean animationDone = false;
    /**
     * Lets runStartupChecks run once each time it is set. onCreate, onRestart, the retry buttons,
     * selecting a history entry and a failed profile load set it again.
     */
    boolean startupPending = true;
    private boolean patronFlag = false;
    /**
     * False means the logo is placed directly in its final spot instead of animated.
     */
    private boolean animateOnStart = false;

    /**
     * Set in onDestroy; the data and patron callbacks return early when it is true.
     */
    boolean destroyed = false;
    /**
     * True while a system permission dialog or the geo-activation location fix is pending;
     * onRestart then leaves startup alone.
     */
    boolean awaitingPermission = false;

    /**
     * Filled from the launch URI's query in onCreate, applied once by DataLoadCallback, and reset
     * by clearDeepLink.
     */
    String deepLinkPatronCode = null;
    String deepLinkPin = null;
    Boolean deepLinkSso = false;
    String deepLinkDisplayCode = null;

    private void showSplash()
    {
        // The skip path puts the logo straight into the end state of the animation (top-left
        // corner, 75% size scaled about its own top-left), so both paths leave the screen the same
        // before the checks start.
        if ( !animateOnStart )
        {
            backgroundView.setAlpha( 1.0f );
            backgroundView.setVisibility( View.VISIBLE );
            copyrightView.setVisibility( View.INVISIBLE );
            logoView.setX( 0.0f );
            logoView.setY( 0.0f );
            logoView.setPivotX( 0.0f );
            logoView.setPivotY( 0.0f );
            logoView.setScaleX( 0.75f );
            logoView.setScaleY( 0.75f );
            logoView.setVisibility( View.VISIBLE );

            animationDone = true;
            runStartupChecks();
            return;
        }

        Animation bganim = AnimationUtils.loadAnimation( getApplicationContext(), R.anim.reveal );
        bganim.setDuration( 4000 );
        backgroundView.startAnimation( bganim );
        backgroundView.setVisibility( View.VISIBLE );

        Animation hideAnim = AnimationUtils.loadAnimation( getApplicationContext(), R.anim.hide );
        hideAnim.setStartOffset( 1000 );
        hideAnim.setDuration( 500 );
        copyrightView.startAnimation( hideAnim );
        copyrightView.setVisibility( View.VISIBLE );

        AnimationSet set = new AnimationSet( true );
        // fillBefore and fillAfter keep the logo transformed before the delayed parts start and
        // after the set ends. Its real X, Y and scale are not changed.
        set.setFillBefore( true );
        set.setFillAfter( true );
        set.setInterpolator( getApplicationContext(), android.R.anim.accelerate_decelerate_interpolator );

        Animation anim = new AlphaAnimation( 0.0f, 1.0f );
        anim.setDuration( 500 );
        set.addAnimation( anim );

        anim = new ScaleAnimation( 1.0f, 0.75f, 1.0f, 0.75f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f );
        anim.setDuration( 500 );
        anim.setStartOffset( 1000 );
        set.addAnimation( anim );

        // Moves the logo by minus its current position, e.g. from (120, 300) by (-120, -300) to
        // the corner. It reads getX and getY, so it needs a finished layout, which is why only the
        // layout listener calls showSplash.
        anim = new TranslateAnimation( 0.0f, 0 - logoView.getX(), 0.0f, 0 - logoView.getY() );
        anim.setDuration( 500 );
        anim.setStartOffset( 1000 );
        set.addAnimation( anim );

        set.setAnimationListener( new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The checks wait for the whole set, including the 1 s offsets, to end.
                animationDone = true;
                runStartupChecks();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        logoView.startAnimation( set );
        logoView.setVisibility( View.VISIBLE );
    }

    private void setLocationWarningVisible( boolean visible )
    {
        if ( visible )
        {
            locationWarning.setVisibility( View.VISIBLE );
            // The warning pulses, fading in over 1.5 s and back out, with no end.
            final AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
            alphaAnimation.setDuration( 1500 );
            alphaAnimation.setStartOffset(0);
            alphaAnimation.setRepeatMode(Animation.REVERSE);
            alphaAnimation.setRepeatCount(Animation.INFINITE);
            locationWarning.startAnimation( alphaAnimation );
        }
        else
        {
            // The infinite animation has to be cleared explicitly; GONE also frees the warning's
            // space in the layout.
            locationWarning.clearAnimation();
            locationWarning.setVisibility( View.GONE );
        }
    }

    private void showWelcome()
    {
        hideAllViews();

        // Runtime permissions exist from Android M; below it location is granted at install time,
        // so no warning is needed.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            if (ContextCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
                setLocationWarningVisible( true );
            }
        }

        welcomeView.setVisibility( View.VISIBLE );
    }

    private void showAccount()
    {
        hideAllViews();

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            if (ContextCompat.checkSelfPermission( this, Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {
                setLocationWarningVisible( true );
            }
        }

        accountView.setVisibility( View.VISIBLE );

        final CirculationManager account = CirculationManager.getInstance();
        // Each visit to the account panel starts outside item-return mode.
        account.itemReturnMode = false;

        // The spinner only shows when the profile is not already loaded; DataLoadCallback hides it
        // in both outcomes.
        if ( !account.profileLoaded ) {
            libraryProgress.setVisibility( View.VISIBLE );
        }

        account.loadLibraryProfile( new DataLoadCallback( this, account ) );
    }

    @SuppressLint("NewApi")
    private void requestBluetoothPermission( final BooleanCallback callback )
    {
        // The callback is stored before the permission check, so the field always names the latest
        // caller, even when the permission is already granted.
        bluetoothCallback = callback;

        // Already granted: the callback runs at once, with no dialog and no change to
        // awaitingPermission.
        if ( MeescanApplication.locationHolder.hasBluetoothPermission( context ) )
        {
            callback.onResult( true );
            return;
        }

        // When Android says a rationale is due, an explanation is shown first. The OK button has
        // no listener; the request is sent from the dismiss listener, which fires however the
        // dialog is closed.
        if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.BLUETOOTH_SCAN ) )
        {
            AlertDialog.Builder builder = new AlertDialog.Builder( this );
            builder.setTitle( getString(R.string.permission_blescan_title) );
            builder.setMessage( getString(R.string.permission_blescan) );
            builder.setPositiveButton( R.string.permission_blescan_ok, null );

            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    OpeningActivity.this.awaitingPermission = true;
                    requestPermissions( new String[]{ Manifest.permission.BLUETOOTH_SCAN }, bluetoothRequestCode);
                }
            });

            builder.show();
        }
        else
        {
            // Set before the system dialog appears, so onRestart does not restart startup
            // meanwhile.
            awaitingPermission = true;
            requestPermissions( new String[]{ Manifest.permission.BLUETOOTH_SCAN }, bluetoothRequestCode);
        }
    }

    @SuppressLint("NewApi")
    private void requestCameraPermission( final BooleanCallback callback )
    {
        // Same flow as requestBluetoothPermission, for the camera permission and its own request
        // code and callback field.
        cameraCallback = callback;

        if ( MeescanApplication.locationHolder.hasCameraPermission( context ) )
        {
            callback.onResult( true );
            return;
        }

        if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.CAMERA ) )
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle( getString( R.string.permission_camera_title ) );
            builder.setMessage( getString( R.string.permission_camera ) );
            builder.setPositiveButton( R.string.permission_camera_ok, null );

            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    OpeningActivity.this.awaitingPermission = true;
                    requestPermissions( new String[]{ Manifest.permission.CAMERA }, cameraRequestCode);
                }
            });

            builder.show();
        }
        else
        {
            awaitingPermission = true;
            requestPermissions( new String[]{ Manifest.permission.CAMERA }, cameraRequestCode);
        }
    }

    @SuppressLint("NewApi")
    final void requestLocationPermission( final BooleanCallback callback )
    {
        // Same flow as requestBluetoothPermission, for fine location.
        locationCallback = callback;

        if ( MeescanApplication.locationHolder.hasLocationPermission( context ) )
        {
            callback.onResult( true );
            return;
        }

        if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.ACCESS_FINE_LOCATION) )
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle( getString( R.string.permission_location_title ) );
            builder.setMessage( getString( R.string.permission_location ) );
            builder.setPositiveButton( R.string.permission_location_ok,null );

            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    OpeningActivity.this.awaitingPermission = true;
                    requestPermissions( new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, locationRequestCode);
                }
            });

            builder.show();
        }
        else
        {
            awaitingPermission = true;
            requestPermissions( new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, locationRequestCode);
        }
    }

    final void locateBranch( int locationDelay, BranchCallback callback )
    {
        final CirculationManager account = CirculationManager.getInstance();
        // With location disabled no lookup happens and gpsMatched is reported as false. Exactly
        // one branch means its code is forced; with zero or several branches nothing is forced.
        if ( !account.enableLocation )
        {
            String onlySingle = null;
            if ( account.branches.size() == 1 )
            {
                onlySingle = account.branches.get( 0 ).code;
            }

            callback.onBranchResult( false, onlySingle );
            return;
        }

        // request bluetooth permission, then locate the branch
        requestBluetoothPermission(new FetchPatronCallback( this, this, locationDelay, callback ));
    }

    final boolean hasDeepLink()
    {
        // The patron code alone marks a deep link; a PIN, display code or SSO flag without it is
        // not acted on.
        return deepLinkPatronCode != null;
    }

    final void clearDeepLink()
    {
        deepLinkPatronCode = null;
        deepLinkPin = null;
        // Reset to false rather than null, matching the field's initial value.
        deepLinkSso = false;
        deepLinkDisplayCode = null;
    }

    private void startActivation()
    {
        // Posted to the current thread's looper, so the activity opens after the current click
        // handling returns. Request code 1 is not the login history code, so onActivityResult
        // ignores its result.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent( context, ActivateActivity.class );
                startActivityForResult( intent, 1 );
            }
        });
    }

    final void runStartupChecks()
    {
        // One-shot guard: it clears the flag at once, so repeated calls do nothing until a caller
        // sets startupPending again.
        if ( !startupPending ) return;
        startupPending = false;

        // The session is cleared each run, so the patron is checked again from scratch.
        CirculationManager.getInstance().clearSession();

        // Both panels are hidden so neither shows stale content during the permission and geo
        // steps.
        welcomeView.setVisibility( View.INVISIBLE );
        accountView.setVisibility( View.INVISIBLE );

        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Order is camera permission, then geo-activation, then a panel. The camera result
                // is not checked, so a denial still leads on.
                requestCameraPermission(new BooleanCallback() {
                    @Override
                    public void onResult(boolean success) {
                        verifyGeoActivation(new BooleanCallback() {
                            @Override
                            public void onResult(boolean success) {
                                final CirculationManager account = CirculationManager.getInstance();
                                // The account panel needs a stored library code; without one the
                                // welcome panel asks for activation.
                                if ( account.hasLibraryCode() ) {
                                    showAccount();
                                } else {
                                    showWelcome();
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    private void hideAllViews()
    {
        patronProgress.setVisibility( View.INVISIBLE );
        patronText.setVisibility( View.INVISIBLE );
        patronTitle.setVisibility( View.INVISIBLE );

        branchProgress.setVisibility( View.INVISIBLE );
        branchText.setVisibility( View.INVISIBLE );
        branchTitle.setVisibility( View.INVISIBLE );
        // Unlike the rest, branchInfo starts visible. BranchLoadCallback removes it once a usable
        // branch outcome is known, and leaves it up when the user is not at a branch.
        branchInfo.setVisibility( View.VISIBLE );

        libraryProgress.setVisibility( View.INVISIBLE );
        libraryText.setVisibility( View.INVISIBLE );
        libraryTitle.setVisibility( View.INVISIBLE );

        startButton.setVisibility( View.INVISIBLE );
        welcomeView.setVisibility( View.INVISIBLE );
        accountView.setVisibility( View.INVISIBLE );
        tryAgainButton.setVisibility( View.GONE );

        geoProgress.setVisibility( View.INVISIBLE );
        gpsHelpButton.setVisibility( View.GONE );
        loginHistoryButton.setVisibility( View.GONE );
        feedbackButton.setVisibility( View.GONE );

        setLocationWarningVisible( false );
    }

    final void openMainActivity()
    {
        Intent intent = new Intent( context, MainActivity.class );
        startActivity( intent );
        // Used by onStartButton and PatronLoadCallback; it plays the flip transition.
        overridePendingTransition( R.anim.flip_in, R.anim.flip_out );
    }

    private void checkGeoActivation( final BooleanCallback callback )
    {
        // check that the library code exists as a string
        final int resId = MeescanApplication.getInstance().getResources().getIdentifier( "library_code",
                "string", this.context.getPackageName() );
        // getIdentifier returns 0 when no such string resource exists. A built-in code means no
        // geo lookup is needed, and false is reported as the match result.
        if ( resId != 0 )
        {
            // library code is valid, continue
            callback.onResult( false );
            return;
        }

        // otherwise, we require geo-activation
        // request bluetooth permission, then location permission
        final OpeningActivity activity = this;
        // Bluetooth permission is asked first, but its result is not checked; location permission
        // is asked either way.
        requestBluetoothPermission(new BooleanCallback() {
            @Override
            public void onResult(boolean success) {
                requestLocationPermission(new BooleanCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if (!success) {
                            // location is not permitted, so go ahead and continue
                            callback.onResult(true);
                            return;
                        }

                        // otherwise: locate the device
                        geoProgress.setVisibility(View.VISIBLE);

                        // Kept true for the whole location fix so onRestart does not restart
                        // startup mid-lookup; the result callback clears it.
                        awaitingPermission = true;

                        // 3 s is allowed when a library code is already stored, and 10 s when the
                        // device still has to be activated.
                        int locationDelay = 3000;
                        if ( !CirculationManager.getInstance().hasLibraryCode() )
                        {
                            locationDelay = 10000;
                        }

                        GeoLocator geoLocator = new GeoLocator();
                        geoLocator.locate(activity, locationDelay, 500.0, new BooleanCallback() {
                            @Override
                            public void onResult(boolean success) {
                                awaitingPermission = false;

                                geoProgress.setVisibility(View.INVISIBLE);

                                callback.onResult( success );
                            }
                        });
                    }
                });
            }
        });
    }

    final void verifyGeoActivation( BooleanCallback callback )
    {
        // Wraps the caller in GeoCallback so a still-missing library code after the check opens
        // the manual, retry or help dialog instead of continuing.
        checkGeoActivation( new GeoCallback(this, callback, this) );
    }

    private void redirectToLoginIfNeeded()
    {
        Intent loginIntent = null;

        // Only once a profile is loaded: the stored patron identity is cleared first so the login
        // screen starts empty. Otherwise nothing happens.
        if ( CirculationManager.getInstance().profileLoaded )
        {
            CirculationManager.getInstance().setPatronCode( null );
            CirculationManager.getInstance().setPatronDisplayCode( null );
            CirculationManager.getInstance().setPatronName( null );
            CirculationManager.getInstance().setPatronPin( null );
            CirculationManager.getInstance().setUseLoginProvider( false );

            loginIntent = new Intent( context, LoginActivity.class );
        }

        if ( loginIntent != null )
        {
            startActivity( loginIntent );
        }
    }

    public void openGpsHelp()
    {
        // Hands the page to whichever app handles ACTION_VIEW for the URI.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.scanner-help.example/android-gps.html"));
        startActivity( intent );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // special case intents
        if ( intent == null )
        {
            return;
        }

        // The result is a long extra: -1 means log in with a new patron, -2 means log out, and any
        // other value is an index into the history entries. For example, 0 selects the first
        // entry. The default -999 is used when the extra is absent.
        if ( requestCode == loginHistoryRequestCode )
        {
            if ( resultCode != RESULT_OK )
            {
                return;
            }

            long extra = intent.getLongExtra( "ca.caltedor.meescan.login_history_result", -999 );
            if ( extra == -1 )
            {
                redirectToLoginIfNeeded();
            }
            else if ( extra == -2 )
            {
                String name = CirculationManager.getInstance().getPatronName();
                // The dialog title uses the patron name, falling back to the display code and then
                // the raw code when each is empty.
                if ( TextUtils.isEmpty( name ) ) {
                    name = CirculationManager.getInstance().getPatronDisplayCode();
                    if ( TextUtils.isEmpty( name ) ) {
                        name = CirculationManager.getInstance().getPatronCode();
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder( this );
                builder.setTitle( getString( R.string.log_out, name ) );
                builder.setMessage( getString( R.string.are_you_sure ) );
                builder.setNegativeButton( R.string.logout_no, null );
                builder.setPositiveButton( R.string.logout_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        String code = CirculationManager.getInstance().getPatronCode();
                        // The history entry is removed only when a patron code is stored.
                        if ( !TextUtils.isEmpty( code ) )
                        {
                            HistoryStore historyStore = HistoryStore.getInstance();
                            historyStore.removeEntry( code );
                        }

                        CirculationManager account = CirculationManager.getInstance();

                        account.setPatronCode( null );
                        account.setPatronDisplayCode( null );
                        account.setPatronName( null );
                        account.setPatronPin( null );
                        account.setPatronCurbsideEmail( null );
                        account.setPatronCurbsidePhone( null );
                        account.setUseLoginProvider( false );

                        // The patron row is updated in place, with no reload.
                        patronText.setText( getString( R.string.patron_not_logged_in ) );
                        patronText.setAlpha( 0.4f );
                        patronTitle.setAlpha( 0.4f );
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
            else
            {
                HistoryStore historyStore = HistoryStore.getInstance();
                List<HistoryEntry> entries = historyStore.getEntries();

                HistoryEntry entry = entries.get( (int) extra );

                CirculationManager account = CirculationManager.getInstance();

                account.setPatronCode( entry.patronCode );
                account.setPatronDisplayCode( entry.patronDisplayCode );
                // The name is cleared instead of taken from the entry, and the rest of the patron
                // fields come from the chosen entry.
                account.setPatronName( null );
                account.setPatronPin( entry.patronPin );
                account.setUseLoginProvider( entry.useLoginProvider );
                account.setPatronCurbsideEmail( entry.curbsideEmail );
                account.setPatronCurbsidePhone( entry.curbsidePhone );

                // Startup runs again so the account panel reloads for the chosen patron.
                startupPending = true;
                runStartupChecks();
            }
        }
    }

    public void onChangeBranches( View view )
    {
        // Does nothing until a library profile is loaded.
        if ( CirculationManager.getInstance().profileLoaded )
        {
            startActivity( new Intent( context, BranchSelectActivity.class ) );
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);

        launchIntent = getIntent();

        setContentView( R.layout.activity_opening );

        parentView = findViewById(R.id.parent);

        backgroundView = (ImageView) findViewById( R.id.background );
        copyrightView = (TextView) findViewById( R.id.copyright );
        logoView = (ImageView) findViewById(R.id.logo);

        welcomeView = findViewById(R.id.welcome);
        accountView = findViewById(R.id.account);
        TextView welcomeTextView = (TextView) welcomeView.findViewById(R.id.text);

        logoView.setMaxWidth( 100 );
        ViewGroup.LayoutParams params = logoView.getLayoutParams();
        // Keeps the drawable's aspect ratio at the layout's height. A 400×200 drawable with height
        // 100 gives 400 / (200 / 100) = 200 px wide. This needs params.height to be a fixed pixel
        // size.
        params.width = Math.round( logoView.getDrawable().getIntrinsicWidth() / ( (float) logoView.getDrawable().getIntrinsicHeight() / params.height ) );
        logoView.setLayoutParams( params );
        logoView.requestLayout();

        // The two-argument fromHtml with FROM_HTML_MODE_LEGACY exists from Android N; older
        // versions use the one-argument form.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N )
        {
            welcomeTextView.setText( Html.fromHtml( getString(R.string.welcome_text), Html.FROM_HTML_MODE_LEGACY ) );
        }
        else
        {
            welcomeTextView.setText( Html.fromHtml( getString(R.string.welcome_text) ) );
        }

        patronProgress = (ProgressBar) findViewById( R.id.progress_patron );
        patronText = (TextView) findViewById( R.id.patron );
        patronTitle = (TextView) findViewById( R.id.patron_title );

        branchProgress = (ProgressBar) findViewById( R.id.progress_branch );
        branchText = (TextView) findViewById( R.id.branch );
        branchInfo = (RelativeLayout) findViewById( R.id.branch_info );
        branchTitle = (TextView) findViewById( R.id.branch_title );

        libraryProgress = (ProgressBar) findViewById( R.id.progress_library );
        libraryText = (TextView) findViewById( R.id.library );
        libraryTitle = (TextView) findViewById( R.id.library_title );

        startButton = (Button) findViewById(R.id.start);
        tryAgainButton = (Button) findViewById(R.id.try_again);

        locationWarning = findViewById( R.id.location_disabled_warning );
        geoProgress = findViewById( R.id.progress_geoactivating );
        gpsHelpButton = (Button) findViewById(R.id.gps_help);
        loginHistoryButton = (ImageButton) findViewById(R.id.loginHistoryButton);
        feedbackButton = (ImageButton) findViewById(R.id.sendFeedback);

        // extract any parameters
        final Uri uri = this.getIntent().getData();
        // getQueryParameter throws on opaque URIs, so only hierarchical ones are read.
        if (uri != null && uri.isHierarchical()) {
            this.deepLinkPatronCode = uri.getQueryParameter( "patron_code" );
            this.deepLinkPin = uri.getQueryParameter( "patron_pin" );
            // Boolean.valueOf is true only for "true" in any case; a missing parameter gives
            // false.
            this.deepLinkSso = Boolean.valueOf( uri.getQueryParameter( "patron_sso" ) );
            this.deepLinkDisplayCode = uri.getQueryParameter( "patron_display_code" );

            // The log masks the PIN and shows only whether one was given.
            Log.i( "Opening", "Activated by app link. patron_code=" + deepLinkPatronCode + ", patron_pin=" + ( deepLinkPin == null ? "null" : "****" ) + ", patron_display_code=" + deepLinkDisplayCode + ", patron_sso=" + deepLinkSso );
        }

        // Every panel and button starts hidden; the startup chain reveals what applies.
        hideAllViews();

        // configure full screen mode
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
        {
            // lay out the content behind the status bar
            View view = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            view.setSystemUiVisibility( uiOptions );
        }

        animationDone = false;

        // only reveal the first visit to this activity
        if ( savedInstanceState != null )
        {
            // A recreated instance, such as after a rotation, skips the animation.
            animateOnStart = false;
        }
        else
        {
            if ( launchIntent != null )
            {
                // Callers can suppress the animation with the no_animation boolean extra.
                animateOnStart = !launchIntent.getBooleanExtra( "ca.caltedor.meescan.opening.no_animation", false );
            }
            else
            {
                animateOnStart = true;
            }
        }

        // Armed so the first runStartupChecks, reached from showSplash, goes ahead.
        startupPending = true;
        parentView.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on the first layout pass, because layout passes
                // repeat.
                parentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if ( !animationDone ) {
                    showSplash();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Callbacks that finish later read this flag and leave the views alone.
        destroyed = true;
    }

    public void onGpsHelp(View view)
    {
        openGpsHelp();
    }

    public void onLoginHistoryButton( View view )
    {
        Intent intent = new Intent( this, LoginHistoryActivity.class );
        // Its result comes back through onActivityResult under loginHistoryRequestCode.
        startActivityForResult( intent, loginHistoryRequestCode );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Cleared before any callback runs, so a callback that starts another request can set it
        // again.
        awaitingPermission = false;

        BooleanCallback callback = null;

        if ( requestCode == locationRequestCode )
        {
            // An empty grantResults, as when the request is interrupted, counts as a denial.
            if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
            {
                callback = locationCallback;
                callback.onResult( true );
                return;
            }

            callback = locationCallback;
        }
        else if ( requestCode == cameraRequestCode )
        {
            if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
            {
                callback = cameraCallback;
                callback.onResult( true );
                return;
            }

            callback = cameraCallback;
        }
        else if ( requestCode == bluetoothRequestCode )
        {
            if ( grantResults.length > 0 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
            {
                callback = bluetoothCallback;
                callback.onResult( true );
                return;
            }

            callback = bluetoothCallback;
        }
        else {
            // Other request codes reach no callback.
            return;
        }

        callback.onResult( false );
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to the activity reruns startup, except when the stop was caused by a
        // permission dialog or location fix still in progress.
        if ( !awaitingPermission ) {
            startupPending = true;
            runStartupChecks();
        }
    }

    public void onSendFeedbackButton( View view )
    {
        Intent intent = new Intent( context, FeedbackActivity.class );
        startActivity( intent );
        overridePendingTransition( R.anim.pop_up, R.anim.stay );
    }

    public void onStartActivationButton( View view )
    {
        welcomeView.setVisibility( View.INVISIBLE );
        startActivation();
    }

    public void onStartButton( View view )
    {
        Intent intent = null;

        CirculationManager account = CirculationManager.getInstance();
        // Opens the first screen whose requirement is unmet, in order: activation, branch
        // selection, login, operation choice, then the main screen. For example, with a profile
        // and branch but an invalid session, the login screen opens.
        if ( !account.profileLoaded )
        {
            intent = new Intent( context, ActivateActivity.class );
        }
        else if ( account.getSelectedBranch() == null )
        {
            intent = new Intent( context, BranchSelectActivity.class );
        }
        else if ( !account.sessionValid )
        {
            intent = new Intent( context, LoginActivity.class );
        }
        else if ( CirculationManager.getInstance().allowsReturns() )
        {
            intent = new Intent( context, OperationSelectActivity.class );
        }
        else
        {
            openMainActivity();
        }

        if ( intent != null ) {
            startActivity( intent );
        }
    }

    public void onTryAgainButton( View view )
    {
        // Reruns the startup sequence, shown after the not-at-branch message.
        startupPending = true;
        runStartupChecks();
    }
}
