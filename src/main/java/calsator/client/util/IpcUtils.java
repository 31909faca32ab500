/*
 * Sends lifecycle broadcasts. A Builder bound to a Context picks an action, build copies it into
 * Params, and send broadcasts an Intent carrying only that action through the same context. The
 * preset actions join the package name, .action. and the state name; for example, package app.demo
 * with pause() gives app.demo.action.PAUSE.
 */
package calsator.client.util;

import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpcUtils {
	private static final Logger mLog = LoggerFactory.getLogger(IpcUtils.class);
	
	public static final String ACTION = ".action.";
	public static final String CREATE = "CREATE";
	public static final String RESUME = "RESUME";
	public static final String PAUSE = "PAUSE";
	public static final String DESTROY = "DESTROY";
	
	/**
	 * Snapshot of the builder whose fields send reads directly.
	 */
	static class Params {
		private final Context context;
		private final String action;
		
		public Params(Builder builder) {
			this.context = builder.context;
			this.action = builder.action;
		}
	}
	
	public static class Builder {
		private final Context context;
		private String action;
		
		Builder(Context context) {
			this.context = context;
		}
		
		public Builder create() {
			this.action = actionName(IpcUtils.CREATE);
			return this;
		}
		
		public Builder resume() {
			this.action = actionName(IpcUtils.RESUME);
			return this;
		}
		
		public Builder pause() {
			this.action = actionName(IpcUtils.PAUSE);
			return this;
		}
		
		public Builder destroy() {
			this.action = actionName(IpcUtils.DESTROY);
			return this;
		}
		
		/**
		 * Takes the string as is, without the package prefix. Whichever setter is called last
		 * decides the action.
		 */
		public Builder action(String action) {
			this.action = action;
			return this;
		}
		
		private String actionName(String state) {
			return context.getPackageName() + IpcUtils.ACTION + state;
		}
		
		public Params build() {
			return new Params(this);
		}
	}
	
	/**
	 * If no setter was called, the Intent goes out with a null action.
	 */
	public static void send(Params params) {
		Intent intent = new Intent();
		intent.setAction(params.action);
		
		if(mLog.isDebugEnabled()) {
			mLog.debug("SEND BROADCAST : " + params.action);
		}
		
		params.context.sendBroadcast(intent);
	}
	
	public static Builder builder(Context context) {
		return new Builder(context);
	}
}
