/*
 * Loads one web page into a WebView and tints the status bar to match it, taking the address,
 * title, title-bar and scrollbar switches and about text from a text asset. onCreate reads and
 * splits the settings before any view exists, because the title-bar choice must be made before
 * setContentView. While a page loads with the title bar hidden, PollingWebViewClient starts a
 * Handler loop (pollTask, then StatusBarPoller, then StatusBarPollStep) that samples a pixel from
 * a snapshot of the root layout every 300 ms. The shared polling flag stops that loop, and one
 * last sample is taken 100 ms after the page finishes.
 */
package yyc.app.web;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends Activity {
          WebView webView;
          ProgressBar progressBar;
          RelativeLayout rootLayout;
          boolean titleHidden;
          /**
           * Sections of setting.txt split on "¢#". Sections 1 to 5 are each split on ":¢:" and
           * their element 1 is read, so a section "a:¢:b" yields "b"; element 0 is never read
           * here.
           */
          String[] settings;

          // 状态栏轮询开关（页面加载时开启，结束后再尝试关闭）
          boolean polling = true;
          /**
           * Created while the activity is constructed, so it posts to the main thread's looper and
           * every poll step runs on the UI thread.
           */
          Handler handler = new Handler();
          /**
           * The single Runnable reposted by both page callbacks and by StatusBarPollStep. Posting
           * it while a chain is still pending starts a second chain, and each chain ends at its
           * next step once polling is false.
           */
          Runnable pollTask = new StatusBarPoller();

          @Override
          protected void onCreate(Bundle savedInstanceState) {
                ADRTLogCatReader.onContext(this, "com.aide.ui");
                super.onCreate(savedInstanceState);
                settings = readAssetsTxt( this ).split( "¢#" );
                String[] url = settings[1].split( ":¢:" );
                // The title bar is hidden when section 2's value contains 否. The same flag decides
                // whether page loads start status-bar polling.
                titleHidden = settings[2].split( ":¢:" )[1].contains( "否" );
                if ( titleHidden ) {
                      // Must run before setContentView below, because the framework rejects window
                      // feature requests once content is set.
                      requestWindowFeature( Window.FEATURE_NO_TITLE );
                } else {
                      setTitle( settings[5].split( ":¢:" )[1] );
                }
                setContentView( R.layout.main );
                // The status bar starts dark gray (0xff212121) until a sampled page color replaces
                // it.
                setDefaultStatusBarColor();
                webView = findViewById( R.id.mainWebView1 );
                progressBar = findViewById( R.id.mainProgressBar1 );
                rootLayout = findViewById( R.id.mainRelativeLayout1 );
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                      webView.getSettings().setMixedContentMode( WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE );
                }
                // The vertical scrollbar is hidden when section 3's value contains 否.
                if ( settings[3].split( ":¢:" )[1].contains( "否" ) ) {
                      webView.setVerticalScrollBarEnabled( false );
                }
                webView.getSettings().setUserAgentString( webView.getSettings().getUserAgentString() );
                // Passing true also deletes disk-cached files, so each launch fetches the page
                // again.
                webView.clearCache( true ); // 清空缓存
                webView.getSettings().setCacheMode( WebSettings.LOAD_DEFAULT ); // 默认模式
                webView.getSettings().setJavaScriptEnabled( true ); // 支持JavaScript
                webView.setWebViewClient( new PollingWebViewClient() ); // 内置网页
                // Loads element 1 of section 1 split on ":¢:".
                webView.loadUrl( url[1] );
          }

          /**
           * 读取页面颜色并修改状态栏颜色：取页面截图顶部中间（距上10px）的像素颜色作为状态栏颜色，
           * 颜色偏亮时状态栏文字为黑色，否则为白色。
           */
          public void updateStatusBarColor() {
                // Below Lollipop nothing happens, since setting the window's status bar color
                // needs API 21.
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                      Bitmap bm = getBitmapFromView( rootLayout ); // 取webView截图
                      if ( bm != null ) {
                            // The sample point is half the display width and 10 px down, e.g. a
                            // 1080 px wide display gives pixel (540, 10).
                            int w = getWindowManager().getDefaultDisplay().getWidth();
                            int pixel = bm.getPixel( w / 2, 10 ); // 状态栏颜色
                            int red = Color.red( pixel ); // 状态栏颜色-红
                            int green = Color.green( pixel ); // 状态栏颜色-绿
                            int blue = Color.blue( pixel ); // 状态栏颜色-蓝
                            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) { // 6.0
                                  // 颜色偏亮（>200），则透明底色黑色字。
                                  if ( red > 200 && green > 200 && blue > 200 ) {
                                        // This replaces every other system UI visibility flag with
                                        // exactly this one, or with 0 below. For example
                                        // (230,230,230) gets dark icons, while (250,250,100) fails
                                        // the blue test and gets light icons.
                                        getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR );
                                  } else {
                                        getWindow().getDecorView().setSystemUiVisibility( 0 );
                                  }
                            }
                            setWindowStatusBarColor( pixel ); // 修改状态栏
                            // Recycled right after sampling because a new full-size bitmap is
                            // created on every poll.
                            bm.recycle(); // 回收
                      }
                }
          }

          @Override
          public boolean onCreateOptionsMenu( Menu menu ) {
                // Item id 0x01 is the id matched in onOptionsItemSelected; returning true lets the
                // menu be shown.
                menu.add( Menu.NONE, 0x01, 1, "关于" );
                return true;
          }

          @Override
          public boolean onOptionsItemSelected( MenuItem menuItem ) {
                if ( menuItem.getItemId() == 0x01 ) {
                      String[] about = settings[4].split( ":¢:" );
                      // Shows section 4's value without its final character, e.g. "v1.0x" shows
                      // "v1.0".
                      Toast.makeText( this, about[1].substring( 0, about[1].length() - 1 ), Toast.LENGTH_LONG ).show();
                }
                return super.onOptionsItemSelected( menuItem );
          }

          public void setDefaultStatusBarColor() {
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                      setWindowStatusBarColor( 0xff212121 ); // 状态栏颜色
                }
          }

          /**
           * Every key goes through this path, not just Back, and false is returned for every key,
           * so the event is reported as not handled.
           */
          @Override
          public boolean onKeyDown( int keyCode, KeyEvent event ) {
                /* 按键的监听与处理部分（任意按键均按回退处理） */
                if ( webView.canGoBack() ) { // 如果webView不在首页
                      webView.getSettings().setCacheMode( WebSettings.LOAD_DEFAULT ); // 默认模式
                      webView.goBack(); // goBack()表示返回webView的上一页面
                } else {
                      finish(); // 否则直接关闭
                }
                return false;
          }

          /**
           * 修改状态栏颜色
           * 
           * @param color
           *                需要改变成的颜色(如果菜单栏可见,会在菜单栏以下)
           */
          void setWindowStatusBarColor( int color ) {
                try {
                      if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                            Window window = getWindow();
                            // setStatusBarColor has an effect only with this flag set. Exceptions
                            // are printed and swallowed so that a failed color change never aborts
                            // the caller.
                            window.addFlags( WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS ); // 底色
                            window.setStatusBarColor( color );
                      }
                } catch ( Exception e ) {
                      e.printStackTrace();
                }
          }

          /**
           * 取View截图
           * 
           * @param view
           *                目标
           */
          Bitmap getBitmapFromView( View view ) {
                // The bitmap takes the view's current size. RGB_565 has no alpha, so sampled
                // pixels are opaque and their channel values are quantized.
                Bitmap bm = Bitmap.createBitmap( view.getWidth(), view.getHeight(),
                            Bitmap.Config.RGB_565 );
                Canvas canvas = new Canvas( bm );
                // Re-applies the view's current bounds before drawing it.
                view.layout( view.getLeft(), view.getTop(), view.getRight(), view.getBottom() );
                // Render this view (which includes all of its child views) on the
                // Canvas
                Drawable bgDrawable = view.getBackground();
                // The background, or white when there is none, is painted first so that
                // transparent page areas sample as that color rather than as the bitmap's initial
                // fill.
                if ( bgDrawable != null ) {
                      bgDrawable.draw( canvas );
                } else {
                      canvas.drawColor( Color.WHITE );
                }
                view.draw( canvas );
                return bm;
          }

          /**
           * 将assets文件内容读取为String
           * 
           * @param context
           *                上下文
           */
          String readAssetsTxt( Context context ) {
                try {
                      // Reads the whole of setting.txt in one read sized by available() and
                      // decodes it as UTF-8. On IOException, the fixed message string is returned
                      // in place of the settings text.
                      InputStream is = context.getAssets().open( "setting.txt" );
                      // 获取文件的字节数
                      int length = is.available();
                      // 创建byte数组
                      byte[] buffer = new byte[length];
                      // 将文件中的数据读到byte数组中
                      is.read( buffer );
                      is.close();
                      return new String( buffer, "utf-8" );
                } catch ( IOException e ) {
                      e.printStackTrace();
                      return "读取错误，请检查文件名";
                }
          }

          /**
           * 内置的WebViewClient类（未使用） 监视页面状态-加载->加载完毕->加载失败
           */
          class PageLoadClient extends WebViewClient {
                /**
                 * Holds the enclosing activity so the callbacks can reach its fields.
                 */
                private final MainActivity activity = MainActivity.this;

                @Override
                public void onPageStarted( WebView v, String url, Bitmap favicon ) {
                      super.onPageStarted( v, url, favicon );
                      activity.progressBar.setVisibility( View.VISIBLE );
                }

                @Override
                public void onPageFinished( WebView v, String url ) {
                      super.onPageFinished( v, url );
                      activity.progressBar.setVisibility( View.INVISIBLE );
                      // This client samples the status bar once when the page finishes, with no
                      // polling and without checking titleHidden.
                      activity.updateStatusBarColor();
                }

                @Override
                public void onReceivedError( WebView v, int errorCode, String description, String failingUrl ) {
                      // 页面加载错误处理
                      v.stopLoading(); // 停止加载当前页面
                      // The javascript: URL replaces the page body with two non-breaking spaces,
                      // which blanks the error page.
                      v.loadUrl( "javascript:document.body.innerHTML=\""+ "&nbsp;&nbsp;" +"\"" ); // 加载错误页
                      Toast.makeText( activity, "连接服务器失败", Toast.LENGTH_SHORT );
                }
          }

          /**
           * 自定义WebViewClient：加载时显示进度条，隐藏标题栏时轮询刷新状态栏颜色
           */
          class PollingWebViewClient extends WebViewClient {
                private final MainActivity activity = MainActivity.this;

                @Override
                public void onPageStarted( WebView v, String url, Bitmap favicon ) {
                      super.onPageStarted( v, url, favicon );
                      progressBar.setVisibility( View.VISIBLE );
                      // Polling is armed only when the title bar is hidden; otherwise the status
                      // bar keeps its default color.
                      if ( activity.titleHidden ) {
                            // Set before posting so that each step reposts until the page
                            // finishes.
                            polling = true; // 只有隐藏标题栏时才开启轮询
                            handler.postDelayed( pollTask, 300 ); // 启动轮询，此后每300ms轮询一次
                      }
                }

                @Override
                public void onPageFinished( WebView v, String url ) {
                      super.onPageFinished( v, url );
                      progressBar.setVisibility( View.INVISIBLE );
                      if ( activity.titleHidden ) {
                            // Clearing the flag before the final post means the step at 100 ms
                            // samples the finished page once and does not repost. A step already
                            // queued also stops after its own sample.
                            polling = false;
                            handler.postDelayed( pollTask, 100 );
                      }
                }

                @Override
                public void onReceivedError( WebView v, int errorCode, String description, String failingUrl ) {
                      // 页面加载错误处理
                      v.stopLoading(); // 停止加载当前页面
                      v.loadUrl( "javascript:document.body.innerHTML=\""+ "&nbsp;&nbsp;" +"\"" ); // 加载错误页
                      Toast.makeText( activity, "连接服务器失败", Toast.LENGTH_SHORT ).show();
                }

                /**
                 * 刷新状态栏的任务（未使用）
                 */
                class PollingTask implements Runnable {
                      @Override
                      public void run() {
                            // Runs a single status bar refresh on the UI thread without scheduling
                            // another one.
                            runOnUiThread( new PollingUiRefresh() ); // 在UI线程中刷新状态栏
                      }

                      class PollingUiRefresh implements Runnable {
                            @Override
                            public void run() {
                                  updateStatusBarColor();
                            }
                      }
                }
          }

          /**
           * WebView页面状态轮询任务
           */
          class StatusBarPoller implements Runnable {
                @Override
                public void run() {
                      // Hops to the UI thread because updateStatusBarColor() reads views and changes
                      // the window.
                      runOnUiThread(new StatusBarPollStep());
                }

                /**
                 * 轮询主程序，每次任务都会调用UI线程刷新UI，如果轮询尚未关闭，则重启定时任务
                 */
                class StatusBarPollStep implements Runnable {
                      @Override
                      public void run() {
                            // Samples first, then decides whether to continue, so even the final
                            // step after the page finishes updates the color.
                            updateStatusBarColor();
                            if (polling) {
                                  // Reposts the outer pollTask rather than this step, so each tick
                                  // passes through StatusBarPoller again.
                                  handler.postDelayed(pollTask, 300);
                            }
                      }
                }
          }
}
