/*
 * Untitled dialog that asks for the baby's sex and birthday. Confirm requires a sex button to be
 * checked; otherwise it shows a toast and the dialog stays open. The birthday comes from a
 * DatePicker that allows no date later than the moment the view was built. Both values are written
 * to Preferences, then the optional TagsSetter runs, then the dialog closes, while Cancel closes
 * it without saving.
 */
package com.selbeno.mall.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.RadioGroup;

import cn.com.selbeno.app.R;

import com.selbeno.mall.TagsSetter;
import com.selbeno.mall.helper.SelbenoUtils;
import com.selbeno.mall.preferences.Preferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 首次启动时询问宝宝性别和生日，保存为"sex"（"1"男孩，"0"女孩）和"babybirthday"（yyyy-MM-dd），
 * 登录、注册和推送标签都读这两项；有TagsSetter时随后设置标签。
 */
public class BabyInfoDialogFragment extends DialogFragment implements View.OnClickListener {

	private TagsSetter setter;
	private RadioGroup sexGroup;
	private DatePicker birthdayPicker;

	/**
	 * 系统重建时用的空构造，此时没有TagsSetter
	 */
	public BabyInfoDialogFragment() {
	}

	public BabyInfoDialogFragment(TagsSetter setter) {
		this.setter = setter;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called in onCreate, before the dialog is built, so the style takes effect; the 0 theme
		// keeps the default.
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_baby_info, container, false);
		sexGroup = (RadioGroup) view.findViewById(R.id.baby_sex);
		birthdayPicker = (DatePicker) view.findViewById(R.id.baby_birthday);
		// Keeps later dates out of the picker, which matters because DateTimeUtils.getAge throws
		// for a birthday after now.
		birthdayPicker.setMaxDate(System.currentTimeMillis());
		view.findViewById(R.id.confirm).setOnClickListener(this);
		view.findViewById(R.id.cancel).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.confirm:
			String sex;
			// When no button is checked the group returns -1, which matches neither id, so control
			// falls through to the toast.
			if (sexGroup.getCheckedRadioButtonId() == R.id.sex_boy) {
				sex = "1";
			} else if (sexGroup.getCheckedRadioButtonId() == R.id.sex_girl) {
				sex = "0";
			} else {
				SelbenoUtils.showCustomToast(getActivity(), "请选择宝宝性别");
				// Returns without dismissing, so the user can choose a sex and confirm again.
				return;
			}
			Calendar calendar = Calendar.getInstance();
			// getMonth is zero-based like Calendar.MONTH, so it passes straight through; only the
			// date part matters because the format drops the time.
			calendar.set(birthdayPicker.getYear(), birthdayPicker.getMonth(), birthdayPicker.getDayOfMonth());
			// MM adds one to the zero-based month, so index 0 prints as 01, and single-digit days
			// are zero-padded.
			String birthday = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());

			Preferences prefs = Preferences.getPreferences(getActivity());
			prefs.saveString("sex", sex);
			prefs.saveString("babybirthday", birthday);
			// setAPPTags is called only after both preferences are written.
			if (setter != null) {
				setter.setAPPTags();
			}
			dismiss();
			break;
		case R.id.cancel:
			dismiss();
			break;
		default:
			break;
		}
	}
}
