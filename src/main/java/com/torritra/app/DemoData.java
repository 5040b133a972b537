package com.torritra.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class DemoData {
	    static final String DATABASE = "test-points.db";
	    private final PointStore store; private final JSONArray corpus;
	    DemoData(Context context, PointStore store) throws Exception {if (!DATABASE.equals(store.getDatabaseName()) && !store.getDatabaseName().matches("test-points-[a-f0-9-]{36}\\.db")) throw new IllegalArgumentException("测试数据只能用于独立测试库"); this.store = store; try (InputStream input = context.getAssets().open("planet-demo-points.json"); ByteArrayOutputStream out = new ByteArrayOutputStream()) {byte[] b=new byte[8192]; for(int n;(n=input.read(b))!=-1;) out.write(b,0,n); corpus=new JSONArray(out.toString("UTF-8"));}}
    static int count(PointStore store) { try(Cursor c=store.getReadableDatabase().rawQuery("SELECT count(*) FROM points WHERE trashed=0",null)){return c.moveToFirst()?c.getInt(0):0;}}
    int append(int count, boolean diary) throws Exception {SQLiteDatabase db=store.getWritableDatabase();db.beginTransaction();try{int offset;try(Cursor c=db.rawQuery("SELECT count(*) FROM points",null)){c.moveToFirst();offset=c.getInt(0);}for(int i=0;i<count;i++){JSONObject item=corpus.getJSONObject((offset+i)%corpus.length());String id=UUID.randomUUID().toString(),body=item.getString("text");if(diary)body=""+(i+1)+""+body+" 那天留下了这个问题，今天想再回头看看。";insert(db,id,item,body,System.currentTimeMillis()-(diary?(8+i)*86_400_000L:0L));}db.setTransactionSuccessful();}finally{db.endTransaction();}return count;}
    int globe() throws Exception {SQLiteDatabase db=store.getWritableDatabase();db.beginTransaction();int loaded=0;try{for(int i=0;i<corpus.length();i++){JSONObject item=corpus.getJSONObject(i);if(insert(db,item.getString(""),item,item.getString("text"),System.currentTimeMillis()))loaded++;}db.setTransactionSuccessful();}finally{db.endTransaction();}return loaded;}
    private boolean insert(SQLiteDatabase db,String id,JSONObject item,String body,long created)throws Exception{String topic=item.getString("topic");ContentValues v=new ContentValues();v.put("",id);v.put("title",TitleGeneration.excerpt(body));v.put("body",body);v.put("created",created);v.put("topic",topic);v.put("domain",domain(topic));v.put("title_edited",1);double lat=Math.toRadians(item.getDouble("latitude")),lon=Math.toRadians(item.getDouble("longitude"));v.put("embedding",new JSONArray().put(Math.cos(lat)*Math.sin(lon)).put(Math.sin(lat)).put(Math.cos(lat)*Math.cos(lon)).toString());return db.insertWithOnConflict("points",null,v,SQLiteDatabase.CONFLICT_IGNORE)!=-1;}
    private String domain(String t){if(Arrays.asList("","","").contains(t))return"";if(Arrays.asList("","").contains(t))return"";if(Arrays.asList("","").contains(t))return"";if(Arrays.asList("","").contains(t))return"";return t.equals("")?"":"";}
	    void clear(){SQLiteDatabase db=store.getWritableDatabase();db.beginTransaction();try{for(String table:new String[]{"points","candidates","conversation","images","relations","feedback","reviews","tombstones","snapshots","manifestations","sync_sources","sync_versions"})db.delete(table,null,null);db.setTransactionSuccessful();}finally{db.endTransaction();}for(File directory:new File[]{store.audio,store.staging,store.imageDirectory(),store.cloudDirectory()}){File[] children=directory.listFiles();if(children!=null)for(File child:children)PointStore.removeTree(child);}}
	}
