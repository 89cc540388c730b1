package com.torvinix.daddy;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

/**
 * Starts the app as the launcher would, prints the texts on screen and writes target/dashboard.png.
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
	}

	static void show(String name,Activity activity) throws IOException
	{
		View root=activity.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480,View.MeasureSpec.EXACTLY),View.MeasureSpec.makeMeasureSpec(800,View.MeasureSpec.EXACTLY));
		root.layout(0,0,480,800);
		System.out.println("== "+name+" ("+activity.getTitle()+")");
		printTexts(root);
		Bitmap bitmap=Bitmap.createBitmap(480,800,Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try(FileOutputStream out=new FileOutputStream("target/"+name+".png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG,100,out);
		}
		System.out.println("wrote target/"+name+".png");
	}

	private static void printTexts(View view)
	{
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
