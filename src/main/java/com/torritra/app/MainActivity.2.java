/*
 * Captures thoughts as typed text or as voice recordings with optional camera frames, and lists
 * saved items with search and filters. The voice page keeps its views in fields so startRecording
 * and finishRecording can restyle them in place instead of rebuilding the page. A recording goes
 * from toggleRecording through a microphone permission check to startRecording, and ends in
 * finishRecording, which waits for any camera frames and then commits the clip through db before
 * opening the saved item. The ready, busy and resumed flags gate the recording paths, and
 * permission answers return through onRequestPermissionsResult under request codes 10, 11 and 12.
 */
package com.torritra.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import java.io.File;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

public final class MainActivity extends Activity {
    /**
     * Bound to the main looper so the elapsed-time ticker, the long-press timer and the search
     * debounce all run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AudioCapture capture = new AudioCapture();
    private Runtime rt; private CaptureCamera camera;
    private SharedPreferences prefs; private AppStrings strings;
    private LinearLayout content; private Button record, cancel;
    private TextView status, captureTitle, elapsedLabel, cameraStatus, recordHint; private long started;
    private Switch captureCameraToggle; private Spinner captureLanguageSpinner; private TextureView cameraPreview;
    /**
     * pageVersion only ever increases; each search run takes a new value so that late results from
     * older searches can be recognised and dropped.
     */
    private int INK=0xFFF2F2F7, MUTED=0xFF98989F, ACCENT=0xFF5E5CE6, tab=0, pageVersion=0;
    private String detailId=null, captureMode="voice", listQuery="", voiceFilter="", speakerFilter="";
    /**
     * longHeld marks that the current touch became a hold, so the matching release ends the
     * recording instead of being treated as a tap.
     */
    private boolean ready=false, busy=false, resumed=false, permissionPending=false, pendingTakePhoto=false; private boolean pressRecording=false, longHeld=false;
    /**
     * Posted 250 ms after touch-down. It starts recording only if nothing is recording, no save is
     * running and ready is set, and it marks the press as held.
     */
    private final Runnable longPress=()->{ if(!capture.isRecording()&&!busy&&ready){longHeld=true;pressRecording=true;toggleRecording();} };

    private void capturePage(){
        // Switching input mode is ignored while recording so the voice views stay in place. The
        // choice is stored and restored on the next build.
        content.addView(segments(new String[]{"语音","文本"},captureMode.equals("voice")?0:1,i->{ if(capture.isRecording())return; captureMode=i==0?"voice":"text"; prefs.edit().putString("captureInputMode",captureMode).apply(); render(); }));
        if(captureMode.equals("text")){
            LinearLayout card=card(content); card.addView(label("写下此刻的想法",22,INK));
            EditText text=edit("不需要标题，也不需要完整表达。",true); text.setMinLines(8); text.setText(prefs.getString("captureDraft","")); card.addView(text);
            // Every edit writes the draft to preferences, so typed text survives leaving the page
            // before saving.
            text.addTextChangedListener(watch(v->prefs.edit().putString("captureDraft",v).apply()));
            // Input that is empty after trimming shows an error and saves nothing. The draft is
            // cleared only in the success callback, after the store has created the entry.
            card.addView(primary("保存想法",()->{ String body=text.getText().toString().trim(); if(body.isEmpty()){text.setError("请先写下想法");return;}
                db(()->rt.store.createText(shortTitle(body),body),id->{ prefs.edit().remove("captureDraft").apply(); open(id); autoProcess(id,false); }); }));
            card.addView(label("直接保存原文，整理失败也不会丢失。",13,MUTED)); return;
        }

        // Layouts with a screen height under 700 dp use smaller padding, margins and a smaller
        // record button.
        boolean compact=getResources().getConfiguration().screenHeightDp<700;
        LinearLayout page=col(); page.setPadding(dp(compact?12:24),dp(compact?8:20),dp(compact?12:24),dp(compact?8:16)); page.setGravity(Gravity.CENTER_HORIZONTAL);
        // The stored wish alone is not enough. Camera capture is on only when the camera
        // permission is currently granted.
        boolean cameraWanted=prefs.getBoolean("captureCamera",false)&&checkSelfPermission(Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED;
        // Cleared on every build so a preview from an earlier build is never handed to a new
        // camera.
        cameraPreview=null;
        // The preview is layered under the page only while the activity is resumed and no save is
        // running. The page gets a translucent dark background so its text stays readable over the
        // video.
        if(cameraWanted&&resumed&&!busy){
            FrameLayout layers=new FrameLayout(this); cameraPreview=new TextureView(this); cameraPreview.setContentDescription("相机预览");
            layers.addView(cameraPreview,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            page.setBackgroundColor(0x66000000); layers.addView(page,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            content.addView(layers,new LinearLayout.LayoutParams(-1,0,1));
        } else content.addView(page,new LinearLayout.LayoutParams(-1,0,1));
        TextView meta=label(DateFormat.getDateInstance(DateFormat.LONG).format(new Date())+"\n"+DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date()),16,MUTED); meta.setGravity(Gravity.CENTER); page.addView(meta);
        page.addView(new Space(this),new LinearLayout.LayoutParams(1,0,1));
        captureTitle=label(capture.isRecording()?"正在录音":busy?"正在可靠保存":"留下此刻的想法",22,INK); captureTitle.setTypeface(null,Typeface.BOLD); captureTitle.setGravity(Gravity.CENTER); page.addView(captureTitle);
        // While recording, the label is seeded with the time since started. With no recording it
        // shows zero and stays hidden.
        elapsedLabel=label(time(capture.isRecording()?SystemClock.elapsedRealtime()-started:0),16,MUTED); elapsedLabel.setGravity(Gravity.CENTER); elapsedLabel.setVisibility(capture.isRecording()?View.VISIBLE:View.GONE); page.addView(elapsedLabel);
        status=label(busy?"正在写入原音和本地资料库…":"轻点开始，再次轻点结束",15,MUTED); status.setGravity(Gravity.CENTER); status.setVisibility(capture.isRecording()?View.GONE:View.VISIBLE); page.addView(status);
        captureCameraToggle=new Switch(this); captureCameraToggle.setText("同时拍摄"); captureCameraToggle.setTextColor(cameraWanted?0xFFFFFFFF:INK); captureCameraToggle.setChecked(cameraWanted); captureCameraToggle.setEnabled(!capture.isRecording()&&!busy);
        page.addView(captureCameraToggle);
        // Turning the switch on without camera permission requests it with code 12 and returns
        // without storing the preference. The permission result then decides the stored value.
        captureCameraToggle.setOnCheckedChangeListener((b,v)->{ if(v&&checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{Manifest.permission.CAMERA},12);return;} prefs.edit().putBoolean("captureCamera",v).apply(); render(); });
        cameraStatus=label(cameraWanted?"正在打开相机…":"",12,MUTED); cameraStatus.setGravity(Gravity.CENTER); cameraStatus.setVisibility(cameraWanted?View.VISIBLE:View.GONE); page.addView(cameraStatus);
        captureLanguageSpinner=spinner(new String[]{"自动 · 中文","简体中文","繁体中文","英文","日文"},prefs.getInt("captureLanguage",0),i->prefs.edit().putInt("captureLanguage",i).apply()); captureLanguageSpinner.setEnabled(!capture.isRecording()&&!busy); page.addView(captureLanguageSpinner);
        record=new RecordButton(this); record.setText(capture.isRecording()?"■":"◎"); record.setOnClickListener(v->toggleRecording());
        record.setTextSize(40); record.setContentDescription(capture.isRecording()?"完成录音":"开始录音"); record.setBackground(round(capture.isRecording()?0xFFFF453A:ACCENT,64));
        LinearLayout.LayoutParams rp=new LinearLayout.LayoutParams(dp(compact?88:112),dp(compact?88:112)); rp.setMargins(0,dp(compact?10:24),0,dp(compact?8:18)); page.addView(record,rp);
        // The button stays disabled until ready is set and during a save. The larger scale marks
        // an active recording, the same 1.08 that startRecording animates to.
        record.setEnabled(ready&&!busy); record.setScaleX(capture.isRecording()?1.08f:1); record.setScaleY(capture.isRecording()?1.08f:1);
        // A press held past 250 ms records until release; a plain tap toggles.
        record.setOnTouchListener((v,e)->{ if(e.getAction()==MotionEvent.ACTION_DOWN){longHeld=false;handler.postDelayed(longPress,250);} else if(e.getAction()==MotionEvent.ACTION_UP||e.getAction()==MotionEvent.ACTION_CANCEL){handler.removeCallbacks(longPress); if(longHeld){pressRecording=false;if(capture.isRecording())finishRecording();return true;}} return false; });
        recordHint=label(capture.isRecording()?"再次轻点结束":"轻点录音，或按住说话",15,capture.isRecording()?0xFFFF453A:MUTED); recordHint.setGravity(Gravity.CENTER); page.addView(recordHint);
        // Cancel stops the audio and any camera capture without saving, then removes the ticker
        // and the keep-screen-on flag before rebuilding the page.
        cancel=link("取消",()->{ capture.cancel(); if(camera!=null)camera.cancel(); recordingStopped(); render(); }); cancel.setVisibility(capture.isRecording()?View.VISIBLE:View.INVISIBLE); page.addView(cancel);
        page.addView(new Space(this),new LinearLayout.LayoutParams(1,0,1)); page.addView(label("原音先保存 · 转写不会影响录音安全",12,MUTED));
        // A camera object is built only when a preview surface exists. Its status callbacks check
        // cameraStatus for null before touching it.
        if(cameraPreview!=null) camera=new CaptureCamera(this,cameraPreview,v->{ if(cameraStatus!=null)cameraStatus.setText(v); notice(v); },state->{ if(cameraStatus==null)return; if(state==CaptureCamera.State.READY)cameraStatus.setText("相机已就绪"); else if(state==CaptureCamera.State.FAILED)cameraStatus.setText("相机未就绪，可关闭后重试"); });
    }
    /**
     * While recording, a tap always finishes. Otherwise a missing microphone permission is
     * requested with code 10, and recording starts later from the permission result.
     */
    private void toggleRecording(){ if(capture.isRecording()){finishRecording();return;} if(busy||!ready)return; if(checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},10);return;} startRecording(); }
    /**
     * When the camera is wanted on the voice capture page but no camera object exists yet, the
     * page is rebuilt first so a preview and camera exist before capture begins.
     */
    private void startRecording(){ if(!resumed||busy)return; if(camera==null&&prefs.getBoolean("captureCamera",false)&&checkSelfPermission(Manifest.permission.CAMERA)==PackageManager.PERMISSION_GRANTED&&tab==0&&detailId==null&&captureMode.equals("voice"))render();
        // capture.start gets a fresh recording target and a callback that finishes the recording
        // on the UI thread. started anchors the elapsed time, and the screen is kept on until
        // recordingStopped.
        try{ capture.start(rt.store.newRecording(),()->ui(this::finishRecording)); started=SystemClock.elapsedRealtime(); getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); if(camera!=null)camera.begin();
            // With the voice views built, they are restyled in place to the recording state.
            // Otherwise the page is rebuilt. The ticker is posted either way.
            if(record!=null){record.setText("■");record.setContentDescription("完成录音");record.setBackground(round(0xFFFF453A,64));cancel.setVisibility(View.VISIBLE);status.setVisibility(View.GONE);captureTitle.setText(strings.text("正在录音"));elapsedLabel.setVisibility(View.VISIBLE);recordHint.setText(strings.text("再次轻点结束"));recordHint.setTextColor(0xFFFF453A);captureCameraToggle.setEnabled(false);captureLanguageSpinner.setEnabled(false);record.animate().scaleX(1.08f).scaleY(1.08f).setDuration(120).start();}else render(); handler.post(ticker);
        }catch(Exception x){ notice("无法开始录音，请检查麦克风权限或设备占用"); }
    }
    /**
     * busy is set before saving so the page builds in its saving state and recording cannot
     * restart. The saved id is the clip's file name without ".m4a", so "x.m4a" becomes "x".
     */
    private void finishRecording(){ if(!capture.isRecording())return; try{ File clip=capture.finish(); busy=true; recordingStopped(); record.setEnabled(false); captureTitle.setText("正在可靠保存"); status.setText("正在写入原音和本地资料库…"); status.setVisibility(View.VISIBLE); elapsedLabel.setVisibility(View.GONE); cancel.setVisibility(View.INVISIBLE); Consumer<List<byte[]>> saveFrames=frameData->{render(); db(()->{rt.store.commitAudio(clip); String saved=clip.getName().replace(".m4a","");
            // The spinner position picks the locale. Positions 0 and 1 both give "zh-CN", and
            // position 3 gives "en-US". busy is cleared only after the store call returns.
            rt.store.field(saved,"locale",new String[]{"zh-CN","zh-CN","zh-TW","en-US","ja-JP"}[prefs.getInt("captureLanguage",0)]); return saved;},saved->{ busy=false; open(saved); autoProcess(saved,true); if(!frameData.isEmpty())reviewFrames(saved,frameData); });};
            // Without a camera the save runs at once with an empty frame list, so no frame review
            // is opened.
            if(camera!=null)camera.finish(saveFrames);else saveFrames.accept(Collections.emptyList());
        }catch(Exception x){ busy=false; recordingStopped(); render(); notice("录音过短或被中断，请重试"); }
    }
    /**
     * Undoes what startRecording set up: the elapsed-time ticker and the keep-screen-on window
     * flag.
     */
    private void recordingStopped(){ handler.removeCallbacks(ticker); getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
    @Override public void onRequestPermissionsResult(int code,String[] names,int[] results){ super.onRequestPermissionsResult(code,names,results);
        // Code 12 serves two callers. A pending photo request is answered first. Otherwise the
        // result becomes the stored camera preference, and a refusal offers a link to the app's
        // system settings.
        if(code==12){if(pendingTakePhoto){pendingTakePhoto=false;if(results.length>0&&results[0]==PackageManager.PERMISSION_GRANTED)takePhoto();else notice("需要相机权限才能拍照");return;} boolean ok=results.length>0&&results[0]==PackageManager.PERMISSION_GRANTED; prefs.edit().putBoolean("captureCamera",ok).apply(); render(); if(!ok)show(new AlertDialog.Builder(this).setTitle("需要相机权限").setMessage("同时拍摄需要允许点界访问相机；录音仍可单独使用。").setNegativeButton("继续录音",null).setPositiveButton("前往设置",(d,w)->startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,Uri.parse("package:"+getPackageName())))).create());return;}
        // Code 11 continues a gallery save only when the permission was granted.
        if(code==11){if(results.length>0&&results[0]==PackageManager.PERMISSION_GRANTED)saveGallery();else notice("需要相册保存权限");return;}
        // Code 10 is the microphone. If the grant arrives while the activity is not resumed,
        // permissionPending marks the start as deferred instead of recording now.
        if(code!=10)return; if(results.length>0&&results[0]==PackageManager.PERMISSION_GRANTED){ if(resumed)startRecording();else permissionPending=true; } else notice("请在系统设置允许麦克风权限，文字记录仍可使用");
    }
    /**
     * The trash view adds a back link that clears detailId and rebuilds the page.
     */
    private void ideasPage(boolean trash){ LinearLayout sv=scroll(content);
        if(trash)sv.addView(link("‹ 全部想法",()->{detailId=null;render();}));
        EditText search=edit("搜索转写、标题或摘要",false); search.setText(listQuery); sv.addView(search);
        LinearLayout list=col(); sv.addView(list);
        // pageVersion discards results of searches superseded by newer input.
        Runnable run=()->{int v=++pageVersion; String q=search.getText().toString().trim(); listQuery=q; db(()->rt.store.list(q,trash),points->{ if(v!=pageVersion)return; list.removeAllViews(); if(!trash&&q.isEmpty()&&voiceFilter.isEmpty()&&speakerFilter.isEmpty())memories(list);
            // The active filters are shown with a link that clears both and rebuilds the page.
            if(!trash&&(!voiceFilter.isEmpty()||!speakerFilter.isEmpty())){list.addView(label("当前筛选："+speakerFilter+" "+voiceFilter,13,ACCENT));list.addView(link("清除筛选",()->{speakerFilter="";voiceFilter="";render();}));}
            // Speaker and voice filters are applied here, after the store query, and shown counts
            // only the cards that pass. That count drives the empty state below.
            list.addView(label(trash?"回收站":"全部想法",13,MUTED)); int shown=0; for(PointStore.Point p:points){if(!voiceFilter.isEmpty()&&!voiceFilter.equals(p.voice))continue;if(!speakerFilter.isEmpty()&&!speakerFilter.equals(p.speaker))continue;shown++; LinearLayout c=pointCard(list,p); c.setOnClickListener(x->{if(trash)trashMenu(p);else open(p.id);});
            // A long press in the trash opens the same menu as a tap. Elsewhere it confirms, moves
            // the item to the trash, and reloads the list.
            c.setOnLongClickListener(x->{ if(trash)trashMenu(p); else confirm("移入回收站？","可以在整理页的回收站恢复。",()->db(()->{rt.store.trash(p.id,true);return true;},r->loadIdeas(trash))); return true; }); }
            // The empty-state message separates an empty collection from a search or filter that
            // matched nothing.
            if(shown==0){LinearLayout empty=card(list);empty.addView(label(trash?"回收站为空":"还没有想法",22,INK));empty.addView(label(q.isEmpty()&&voiceFilter.isEmpty()&&speakerFilter.isEmpty()?"保存第一条语音后会出现在这里":"没有找到符合条件的想法",14,MUTED));}
        }); };
        // Each keystroke cancels any pending run posted with the "search" token and schedules a
        // new one 200 ms later, so only a pause in typing queries the store. The first run happens
        // at once.
        search.addTextChangedListener(watch(v->{handler.removeCallbacksAndMessages("search");handler.postAtTime(run,"search",SystemClock.uptimeMillis()+200);})); run.run(); }
    /**
     * Rebuilds the list page from scratch, as used after moving an item to the trash.
     */
    private void loadIdeas(boolean trash){content.removeAllViews(); ideasPage(trash);}
}
