/*
 * Captures the two main screens for viewing away from a device: each is laid out at 480 by 800
 * pixels, its visible texts are printed in tree order, and the drawn view is saved as a PNG under
 * target. The cache service binder is registered before the tap, so a bind the player makes is
 * answered, and await pumps started services until the player has its playlist.
 */
package com.torvinix.daddy;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher would, prints the texts on screen and writes target/dashboard.png,
 * then taps the first section, the audio player, and does the same into target/player.png.
 * Run it with: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws IOException
	{
		Activity dashboard=Robolectric.buildActivity(Dashboard.class).setup().get();
		show("dashboard",dashboard);
		Services.bindCacheService();
		((RecyclerView)dashboard.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
		AudioPlayer player=Robolectric.buildActivity(AudioPlayer.class,shadowOf(dashboard).getNextStartedActivity()).setup().get();
		Services.await(()->player.playlist!=null);
		show("player",player);
	}

	static void show(String name,Activity activity) throws IOException
	{
		View root=activity.getWindow().getDecorView();
		// Exact measure specs force the fixed 480 by 800 size whatever the configured display, and
		// layout must follow measure before the view can be drawn.
		root.measure(View.MeasureSpec.makeMeasureSpec(480,View.MeasureSpec.EXACTLY),View.MeasureSpec.makeMeasureSpec(800,View.MeasureSpec.EXACTLY));
		root.layout(0,0,480,800);
		System.out.println("== "+name+" ("+activity.getTitle()+")");
		printTexts(root);
		Bitmap bitmap=Bitmap.createBitmap(480,800,Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try(FileOutputStream out=new FileOutputStream("target/"+name+".png"))
		{
			// The quality of 100 is ignored for PNG, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG,100,out);
		}
		System.out.println("wrote target/"+name+".png");
	}

	private static void printTexts(View view)
	{
		// A view that is not visible is skipped with all its children, so texts inside hidden
		// containers are never printed.
		if(view.getVisibility()!=View.VISIBLE)
			return;
		if(view instanceof TextView&&((TextView)view).getText().length()>0)
			System.out.println("  "+((TextView)view).getText());
		if(view instanceof ViewGroup)
		{
			ViewGroup group=(ViewGroup)view;
			for(int i=0;i<group.getChildCount();i++)
				printTexts(group.getChildAt(i));
		}
	}
}
