/*
 * Keeps session values on the app's Application object so any activity can read what another one
 * set; the ints start at 0 and the strings at null until a setter runs.
 */
package com.dalmedex.mopomon.utility;

import android.app.Application;

public class MopomonApplication extends Application {
	/**
	 * Each value is a plain field with no persistence, so it lasts only as long as the process.
	 */
	private int playerId, mopomonId, monsterId, checkinId, dungeonId;
	private String loginToken;
	private String mopomonName;
	/**
	 * No setter here checks its argument, so a null name is stored as given.
	 */
	private String bluetoothName;
	
	public int getPlayerId(){
		return playerId;
	}
	
	public int getMopomonId(){
		return mopomonId;
	}
	
	public int getMonsterId(){
		return monsterId;
	}
	
	public void setPlayerId(int playerId){
		this.playerId = playerId;
	}

	public void setMopomonId(int mopomonId){
		this.mopomonId = mopomonId;
	}
	
	public void setMonsterId(int monsterId){
		this.monsterId = monsterId;
	}
	
	public void setMopomonName(String mopomonName){
		this.mopomonName = mopomonName;
	}
	
	public int getCheckinId(){
		return checkinId;
	}
	
	public int getDungeonId(){
		return dungeonId;
	}
	
	public String getLoginToken(){
		return loginToken;
	}
	
	public String getMopomonName(){
		return mopomonName;
	}
	
	public void setCheckinId(int checkinId){
		this.checkinId = checkinId;
	}
	
	public void setDungeonId(int dungeonId){
		this.dungeonId = dungeonId;
	}
	
	public void setLoginToken(String loginToken){
		this.loginToken = loginToken;
	}
	
	public String getBluetoothName(){
		return this.bluetoothName;
	}
	
	public void setBluetoothName(String bluetoothName){
		this.bluetoothName = bluetoothName;
	}
}
