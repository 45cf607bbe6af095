/*
 * Tests the 我的 tab. Setup stores a login with a company chosen by app key and opens the tab,
 * keeping that account's stub record in user so that server-side changes can be checked. The tests
 * cover the name and company labels, which menu rows each company enables, agreements opened in
 * WebActivity, renaming through a dialog, and changing the avatar through a chooser, a crop step
 * and an upload. The helpers keep the intent checks independent: started drains earlier intents
 * before a click, and pickAndCrop plays both outside apps by feeding their results back to the
 * activity.
 */
package com.welvator.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.welvator.AppTestBase;
import com.welvator.activity.MainActivityNew;
import com.welvator.activity.WuyeActivity;
import com.welvator.net.NetConst;
import com.welvator.powergo.R;
import com.welvator.stub.BackendStub;
import com.welvator.util.Staticc;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J13 and J14: the 我的 tab of the main screen: names, menu rows, rename, agreements and the avatar. */
public class MyFragmentTest extends AppTestBase {
	private MainActivityNew main;
	private JSONObject user;

	/** 13800000001 logged in earlier and picked 星河物业 (menu 103 only); the main screen opens on 我的. */
	@Before
	public void openMyTab() throws Exception {
		BackendStub.start();
		// Index 0 of the stub's Accounts is the logged-in account; keeping the same JSONObject
		// lets the tests see the stub's later writes to it.
		user = BackendStub.data().getJSONArray("Accounts").getJSONObject(0);
		storeLogin("13800000001", "AK2002");
		main = Robolectric.setupActivity(MainActivityNew.class);
		main.findViewById(R.id.main_my_LL).performClick();
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private String rows() {
		String shown = "";
		// Builds a three-character mask over the attendance, administration and property rows,
		// with 1 for visible; "001" means only the property row shows.
		for (int id : new int[]{R.id.my_wodekaoqin_LL, R.id.my_qiyexingzheng_LL, R.id.my_wuyefuwu_LL})
			shown += main.findViewById(id).getVisibility() == View.VISIBLE ? "1" : "0";
		return shown;
	}

	/** Forgets the screens started so far, clicks v and returns the one it starts. */
	private Intent started(View v) {
		// Each getNextStartedActivity call removes one intent, so the empty loop drains them until
		// it returns null.
		while (shadowOf(main).getNextStartedActivity() != null)
			;
		v.performClick();
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void showsNamesMenuRowsAgreementsAndRenames() throws Exception {
		assertEquals("张三", text(R.id.my_userName_T));
		assertEquals("星河物业", text(R.id.my_companyName_T));
		assertEquals("001", rows());
		assertEquals(WuyeActivity.class.getName(), started(main.findViewById(R.id.my_wuyefuwu_LL)).getComponent().getClassName());
		Intent web = started(main.findViewById(R.id.tv_private_agreement));
		assertEquals("隐私政策", web.getStringExtra("KEY_WEB_TITLE"));
		assertTrue(web.getBooleanExtra("KEY_WEB_HIDESHARE", false));

		// Picking the first company in the dialog turns on all three rows, giving the mask "111".
		main.findViewById(R.id.main_selectCompany_T).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.alertSelect_lv)).performItemClick(null, 0, 0);
		assertEquals("维拓科技", text(R.id.my_companyName_T));
		assertEquals("111", rows());

		main.findViewById(R.id.my_userName_T).performClick();
		Dialog rename = ShadowDialog.getLatestDialog();
		// An empty name is refused with a toast, and the dialog stays open.
		assertEquals("请输入用户名", toastAfterClick(rename.findViewById(R.id.rename_ok_T)));
		assertTrue(rename.isShowing());
		((EditText) rename.findViewById(R.id.rename_name_E)).setText("小张");
		rename.findViewById(R.id.rename_ok_T).performClick();
		waitFor(() -> "小张".equals(text(R.id.my_userName_T)));
		assertEquals("小张", text(R.id.my_userName_T));
		// The stub's record now holds the new name under NikeyName.
		assertEquals("小张", user.getString("NikeyName"));
	}

	/** Picks item of the photo chooser, then plays the crop app: it hands back a red 120x120 picture. */
	private void pickAndCrop(int item, Intent picked) throws Exception {
		// The returned intent is ignored; started is used only to drain older intents before the
		// chooser opens, so the next intent read comes from the chosen item.
		started(main.findViewById(R.id.my_portrait_Img));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		Intent request = shadowOf(main).getNextStartedActivity();
		// Hands the picker's result back as the outside app would, which makes the screen start
		// the crop intent.
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, picked);
		Intent crop = shadowOf(main).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// For item 0 the crop reads the EXTRA_OUTPUT URI given to the first request; for item 1 it
		// reads the URI the picker returned.
		assertEquals(item == 0 ? request.getParcelableExtra(MediaStore.EXTRA_OUTPUT) : picked.getData(), crop.getData());
		// Encodes a solid red 120x120 PNG with AWT, which runs on the JVM rather than through
		// Android graphics.
		BufferedImage red = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics paint = red.getGraphics();
		paint.setColor(java.awt.Color.RED);
		paint.fillRect(0, 0, 120, 120);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(red, "png", png);
		// Registers the PNG as the content behind the crop's EXTRA_OUTPUT URI, so reading that URI
		// yields the picture once the crop result arrives.
		shadowOf(main.getContentResolver()).registerInputStream(crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
				new ByteArrayInputStream(png.toByteArray()));
		shadowOf(main).receiveResult(crop, Activity.RESULT_OK, null);
	}

	/** The colour in the middle of the portrait (0 while it shows no picture). */
	private int portraitColour() {
		Drawable d = ((ImageView) main.findViewById(R.id.my_portrait_Img)).getDrawable();
		Bitmap b = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
		// Samples the centre pixel; a missing bitmap or a non-bitmap drawable gives 0, which never
		// equals Color.RED.
		return b == null ? 0 : b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	/** Drawn graphics, as the start command runs: the uploaded picture is decoded from its file. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void galleryPictureBecomesThePortrait() throws Exception {
		// The starting portrait is not red, so reaching red later shows that the uploaded picture
		// is displayed.
		assertNotEquals(Color.RED, portraitColour());
		pickAndCrop(1, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		waitFor(() -> ShadowToast.showedToast("修改成功"));
		// After the upload, the stub's record holds the returned picture address as the account's
		// Image.
		assertEquals("https://api.uploads.example/Upload/1.png", user.getString("Image"));
		waitFor(() -> portraitColour() == Color.RED);
		assertEquals(Color.RED, portraitColour());
	}

	@Test
	public void cameraPhotoWithServerUnreachableKeepsTheOldPortrait() throws Exception {
		String server = NetConst.ServerIP;
		// With the server unreachable the upload fails with a network-error toast, the stub's
		// Image stays empty and the portrait is unchanged; the static address is restored in
		// finally for later tests.
		NetConst.ServerIP = "http://127.0.0.1:9";
		try {
			pickAndCrop(0, null);
			waitFor(() -> ShadowToast.showedToast("网络错误"));
		} finally {
			NetConst.ServerIP = server;
		}
		assertTrue(ShadowToast.showedToast("网络错误"));
		assertEquals("", user.getString("Image"));
		assertNotEquals(Color.RED, portraitColour());
	}

	@Test
	public void anAvatarWithoutHttpIsKeptWhole() throws Exception {
		// Stores an Image value without an http prefix, then logs in again and reopens the screen,
		// so Staticc.account is loaded from it and must keep the path as it is.
		user.put("Image", "Upload/1.png");
		storeLogin("13800000001", "AK2002");
		main = Robolectric.setupActivity(MainActivityNew.class);
		main.findViewById(R.id.main_my_LL).performClick();
		assertEquals("Upload/1.png", Staticc.account.Image);
	}
}
