/*
 * Drives MainActivity under Robolectric and checks how it reads its settings and behaves at
 * runtime: the loaded address, the title and scroll bar switches, the about menu, the back key,
 * the progress bar, status-bar colour sampling and load errors. Each test starts a fresh activity
 * through launch, or through launchWith, which first packs a replacement setting.txt into a zip
 * and adds that zip as an extra asset path. The webView and client helpers let tests call
 * WebViewClient callbacks directly, and idle advances the main looper's clock so delayed posts
 * run.
 */
package yyc.app.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith( RobolectricTestRunner.class )
public class MainActivityTest {
      /** Title bar and scroll bar both off (是/否 of sections 2 and 3). */
      static final String HIDDEN = "设置¢#\n网址:¢:http://localhost:8080/¢#\n显示标题栏:¢:否¢#\n"
                  + "显示滚动条:¢:否¢#\n关于:¢:说明\n¢#\n标题:¢:网页¢#\n";

      /**
       * TemporaryFolder.newFile throws if the file already exists, so launchWith can run at most
       * once per test; every test here calls it once or not at all.
       */
      @Rule
      public TemporaryFolder folder = new TemporaryFolder();

      /** Starts the activity from the launch intent, as the launcher does. */
      static MainActivity launch() {
            // Uses the manifest's launcher intent, so the activity gets the same action and
            // category it would get from the home screen.
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                        .getLaunchIntentForPackage( "yyc.app.web" );
            // setup() carries the activity through create, start, resume and visible, so its views
            // and menu state exist when it is returned.
            return Robolectric.buildActivity( MainActivity.class, intent ).setup().get();
      }

      /** Starts the activity with a setting.txt that overrides the shipped one. */
      MainActivity launchWith( String setting ) throws IOException {
            File zip = folder.newFile( "setting.zip" );
            // try-with-resources closes the stream, which writes the zip's central directory
            // before the asset manager opens the file.
            try ( ZipOutputStream out = new ZipOutputStream( new FileOutputStream( zip ) ) ) {
                  // The entry sits under assets/, matching where an APK keeps its assets.
                  out.putNextEntry( new ZipEntry( "assets/setting.txt" ) );
                  out.write( setting.getBytes( StandardCharsets.UTF_8 ) );
            }
            AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
            // addAssetPath is a hidden method, so it is called by reflection; the tests that use
            // HIDDEN depend on the activity reading setting.txt from this added zip.
            ReflectionHelpers.callInstanceMethod( assets, "addAssetPath",
                        ClassParameter.from( String.class, zip.getPath() ) );
            return launch();
      }

      static WebView webView( MainActivity activity ) {
            return activity.findViewById( R.id.mainWebView1 );
      }

      static WebViewClient client( MainActivity activity ) {
            return shadowOf( webView( activity ) ).getWebViewClient();
      }

      /**
       * Runs every main-looper task that falls due within the given number of milliseconds, such
       * as the activity's timed status-bar polls.
       */
      static void idle( long millis ) {
            shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( millis ) );
      }

      @Test
      public void startLoadsConfiguredUrl() {
            MainActivity activity = launch();
            WebView webView = webView( activity );
            assertEquals( "http://localhost:8080/", shadowOf( webView ).getLastLoadedUrl() );
            assertTrue( webView.getSettings().getJavaScriptEnabled() );
            // The expected colour is the opaque ARGB value set while the title bar is shown.
            assertEquals( 0xff212121, activity.getWindow().getStatusBarColor() );
      }

      @Test
      public void titleBarShowsSection5UnlessSection2SaysNo() throws IOException {
            MainActivity shown = launch();
            assertTrue( shown.getActionBar().isShowing() );
            assertEquals( "网页", shown.getTitle().toString() );

            // A null action bar means that with HIDDEN the title bar is removed outright, not just
            // hidden.
            assertNull( launchWith( HIDDEN ).getActionBar() );
      }

      @Test
      public void scrollBarOffWhenSection3SaysNo() throws IOException {
            assertTrue( webView( launch() ).isVerticalScrollBarEnabled() );
            assertFalse( webView( launchWith( HIDDEN ) ).isVerticalScrollBarEnabled() );
      }

      @Test
      public void aboutShowsSection4LessItsLastCharacter() {
            MainActivity activity = launch();
            Menu menu = new RoboMenu( activity );
            assertTrue( activity.onCreateOptionsMenu( menu ) );
            // Item id 0x01 is the about entry the activity adds, and its title comes from the
            // settings text.
            assertEquals( "关于", menu.findItem( 0x01 ).getTitle().toString() );

            activity.onOptionsItemSelected( menu.findItem( 0x01 ) );
            assertEquals( "网页应用，用 WebView 打开设置的网址。", ShadowToast.getTextOfLatestToast() );
            assertEquals( Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration() );
      }

      @Test
      public void keyGoesBackThenCloses() {
            MainActivity activity = launch();
            WebView webView = webView( activity );
            // Two history entries make canGoBack true for the first press only.
            shadowOf( webView ).pushEntryToHistory( "http://localhost:8080/" );
            shadowOf( webView ).pushEntryToHistory( "http://localhost:8080/next" );

            activity.onKeyDown( KeyEvent.KEYCODE_BACK, new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK ) );
            assertEquals( 1, shadowOf( webView ).getGoBackInvocations() );
            assertFalse( activity.isFinishing() );

            // The shadow's goBack stepped back to the first entry, so nothing is left to go back
            // to and this press finishes the activity.
            activity.onKeyDown( KeyEvent.KEYCODE_BACK, new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK ) );
            assertTrue( activity.isFinishing() );
      }

      @Test
      public void progressBarShowsWhileLoading() {
            MainActivity activity = launch();
            View progressBar = activity.findViewById( R.id.mainProgressBar1 );
            // The callbacks are called by hand because no real page loads under Robolectric.
            client( activity ).onPageStarted( webView( activity ), "http://localhost:8080/", null );
            assertEquals( View.VISIBLE, progressBar.getVisibility() );
            client( activity ).onPageFinished( webView( activity ), "http://localhost:8080/" );
            // INVISIBLE rather than GONE, so the bar keeps its layout space between loads.
            assertEquals( View.INVISIBLE, progressBar.getVisibility() );
      }

      @Test
      public void statusBarFollowsPageWhileTitleHidden() throws IOException {
            // Frames wait for the clock instead of moving it, so the spinning progress bar keeps
            // the poll times exact.
            ShadowChoreographer.setPaused( true );
            MainActivity activity = launchWith( HIDDEN );
            View root = activity.findViewById( R.id.mainRelativeLayout1 );
            View decor = activity.getWindow().getDecorView();
            WebViewClient client = client( activity );

            // The activity takes its status-bar colour from this root layout, so its background
            // sets what the next poll reads.
            root.setBackgroundColor( 0xffffffff );
            client.onPageStarted( webView( activity ), "http://localhost:8080/", null );
            // After 300 ms the first poll has run; white is light, so the light-status-bar flag is
            // set.
            idle( 300 );
            assertEquals( 0xffffffff, activity.getWindow().getStatusBarColor() );
            assertEquals( View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, decor.getSystemUiVisibility() );

            // Still loading: the next poll 300 ms on picks up the new colour.
            root.setBackgroundColor( 0xff0000ff );
            idle( 300 );
            assertEquals( 0xff0000ff, activity.getWindow().getStatusBarColor() );
            // Blue is dark, so the flag is cleared and the visibility bits fall back to 0.
            assertEquals( 0, decor.getSystemUiVisibility() );

            root.setBackgroundColor( 0xffffffff );
            client.onPageFinished( webView( activity ), "http://localhost:8080/" );
            // onPageFinished leads to one more sample within 100 ms, taking the white set just
            // before it.
            idle( 100 );
            assertEquals( 0xffffffff, activity.getWindow().getStatusBarColor() );

            // Polling has stopped: later page colours are no longer sampled.
            idle( 300 );
            root.setBackgroundColor( 0xff0000ff );
            // 1000 ms spans more than three 300 ms periods, so an unchanged colour shows that no
            // poll ran.
            idle( 1000 );
            assertEquals( 0xffffffff, activity.getWindow().getStatusBarColor() );
      }

      @Test
      public void loadErrorBlanksPageAndToasts() {
            MainActivity activity = launch();
            client( activity ).onReceivedError( webView( activity ), WebViewClient.ERROR_CONNECT,
                        "refused", "http://localhost:8080/" );
            // The error handler blanks the page by loading a javascript: URL that sets the body to
            // two non-breaking spaces.
            assertEquals( "javascript:document.body.innerHTML=\"&nbsp;&nbsp;\"",
                        shadowOf( webView( activity ) ).getLastLoadedUrl() );
            // ERROR_CONNECT maps to this connection-failure message.
            assertEquals( "连接服务器失败", ShadowToast.getTextOfLatestToast() );
      }
}
