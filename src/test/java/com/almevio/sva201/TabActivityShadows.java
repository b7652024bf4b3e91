package com.almevio.sva201;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host runs a TabActivity as Android does (registered in robolectric.properties).
 * Robolectric puts stand-ins of its own over TabActivity, ActivityGroup, TabHost and TabHost.TabSpec: tabs that
 * hold no content and start no activity. The shadows Group, Tabs, Host and Spec below have no methods, so they
 * put the real classes back. The real LocalActivityManager starts a tab's activity through ActivityThread, which
 * under Robolectric keeps no record of it; Children instead has Robolectric's activity controller create the
 * child, embedded in its parent as Android's Activity.attach embeds it (parent, id, the parent's window as its
 * window's container), move it through the states the manager asks for, and give back its Window for TabHost to
 * show; children(parent) gives their controllers, to which the host hands what ActivityThread hands every activity
 * (e.g. a configuration change). Embedded: a child's finish() finishes its parent, as Android's Activity.finish
 * does (Robolectric's only marks the child).
 */
public class TabActivityShadows
{
	/** The controllers of the parent's tab activities. */
	public static List<ActivityController<? extends Activity>> children(ActivityGroup parent)
	{
		// The manager's shadow holds the controllers. The list is a copy in creation order, so the
		// caller may keep it while tabs change.
		Children manager = Shadow.extract(parent.getLocalActivityManager());
		return new ArrayList<ActivityController<? extends Activity>>(manager.controllers.values());
	}

	@Implements(Activity.class)
	public static class Embedded extends ShadowActivity
	{
		@Implementation
		protected void finish()
		{
			// A child hands its finish to its parent, whose finishFromChild finishes the parent.
			// An activity that is not a child finishes as usual.
			if (realActivity.isChild())
				realActivity.getParent().finishFromChild(realActivity);
			else
				super.finish();
		}
	}

	/**
	 * Extends Embedded, so groups and tab activities keep that finish behaviour. With no methods
	 * of its own, the real ActivityGroup code runs.
	 */
	@Implements(ActivityGroup.class)
	public static class Group extends Embedded
	{
	}

	@Implements(TabActivity.class)
	public static class Tabs extends Group
	{
	}

	/**
	 * No methods, so the real TabHost runs instead of Robolectric's.
	 */
	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup
	{
	}

	/**
	 * No methods, so the real TabSpec runs, with its content and intents.
	 */
	@Implements(TabHost.TabSpec.class)
	public static class Spec
	{
	}

	@Implements(LocalActivityManager.class)
	public static class Children
	{
		// LocalActivityManager's states
		private static final int RESTORED = 0, INITIALIZING = 1, CREATED = 2, STARTED = 3, RESUMED = 4, DESTROYED = 5;

		@RealObject
		private LocalActivityManager manager;
		/**
		 * Keyed by the manager's LocalActivityRecord. Insertion order is the order the children
		 * were created.
		 */
		private final Map<Object, ActivityController<? extends Activity>> controllers = new LinkedHashMap<Object, ActivityController<? extends Activity>>();

		/** LocalActivityManager.moveToState with the child's controller in place of ActivityThread. */
		@Implementation
		@SuppressWarnings("unchecked")
		protected void moveToState(@ClassName("android.app.LocalActivityManager$LocalActivityRecord") Object r, int desiredState)
			throws ClassNotFoundException
		{
			int state = ReflectionHelpers.getField(r, "curState");
			// Records in RESTORED or DESTROYED are left as they are.
			if (state == RESTORED || state == DESTROYED)
				return;
			// The first move builds the child from the record's intent and saved state.
			if (state == INITIALIZING)
			{
				Intent intent = ReflectionHelpers.getField(r, "intent");
				Bundle instanceState = ReflectionHelpers.getField(r, "instanceState");
				ActivityController<? extends Activity> child = Robolectric.buildActivity(
						(Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
				// Registered before create, so Embed sets the parent and id before the child's
				// onCreate runs.
				child.get().registerActivityLifecycleCallbacks(new Embed((Activity) ReflectionHelpers.getField(manager, "mParent"),
						(String) ReflectionHelpers.getField(r, "id")));
				controllers.put(r, child);
				// create, start and postCreate leave the child STARTED, whatever state was asked
				// for. RESUMED is added below only if asked.
				child.create(instanceState).start().postCreate(instanceState);
				// The manager reads the activity and window back from the record, and TabHost
				// shows this window.
				ReflectionHelpers.setField(r, "activity", child.get());
				ReflectionHelpers.setField(r, "window", child.get().getWindow());
				// Saved state is applied once. Clearing it keeps a later move from restoring it
				// again.
				ReflectionHelpers.setField(r, "instanceState", null);
				ReflectionHelpers.setField(r, "curState", STARTED);
				if (desiredState == RESUMED)
				{
					child.resume();
					ReflectionHelpers.setField(r, "curState", RESUMED);
				}
				return;
			}
			ActivityController<? extends Activity> child = controllers.get(r);
			// A stopped child restarts, which also starts it, before any resume. E.g. CREATED to
			// RESUMED is restart, then resume.
			if (state == CREATED && desiredState > CREATED)
				child.restart();
			// The checks run in order, so RESUMED to CREATED pauses, then stops.
			if (state < RESUMED && desiredState == RESUMED)
				child.resume();
			if (state == RESUMED && desiredState < RESUMED)
				child.pause();
			if (state > CREATED && desiredState == CREATED)
				child.stop();
			// Only CREATED, STARTED or RESUMED are stored. Any other target leaves curState as it
			// was.
			if (state != desiredState && desiredState >= CREATED && desiredState <= RESUMED)
				ReflectionHelpers.setField(r, "curState", desiredState);
		}

		/** LocalActivityManager.dispatchDestroy: destroys every child. */
		@Implementation
		protected void dispatchDestroy(boolean finishing)
		{
			// Destroys in the manager's order, skipping records that never got a controller. Both
			// manager collections are then emptied, so no record outlives the destroy.
			for (Object r : (List<?>) ReflectionHelpers.getField(manager, "mActivityArray"))
			{
				if (controllers.containsKey(r))
					controllers.remove(r).destroy();
			}
			((Map<?, ?>) ReflectionHelpers.getField(manager, "mActivities")).clear();
			((List<?>) ReflectionHelpers.getField(manager, "mActivityArray")).clear();
		}
	}

	/** Embeds the child in its parent before its onCreate, as Activity.attach does for a child. */
	private static class Embed implements Application.ActivityLifecycleCallbacks
	{
		private final Activity parent;
		private final String id;

		Embed(Activity parent, String id)
		{
			this.parent = parent;
			this.id = id;
		}

		@Override
		public void onActivityPreCreated(Activity child, Bundle savedInstanceState)
		{
			// Set before onCreate, so isChild() and getParent() already hold in the child's
			// onCreate. The shadow is given the same parent.
			ReflectionHelpers.setField(Activity.class, child, "mParent", parent);
			ReflectionHelpers.setField(Activity.class, child, "mEmbeddedID", id);
			((ShadowActivity) Shadow.extract(child)).setParent(parent);
			// The child's window is contained in the parent's, as for an embedded activity.
			child.getWindow().setContainer(parent.getWindow());
		}

		/**
		 * Only pre-create matters. The other callbacks do nothing.
		 */
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
		public void onActivityStarted(Activity activity) {}
		public void onActivityResumed(Activity activity) {}
		public void onActivityPaused(Activity activity) {}
		public void onActivityStopped(Activity activity) {}
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
		public void onActivityDestroyed(Activity activity) {}
	}
}
