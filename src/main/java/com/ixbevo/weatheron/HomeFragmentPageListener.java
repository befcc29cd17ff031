package com.ixbevo.weatheron;

import android.support.v4.view.ViewPager;

import com.ixbevo.model.PageSwitchEvent;

/**
 * Only page selection is forwarded, as a PageSwitchEvent holding the new position. The scroll
 * callbacks do nothing.
 */
class HomeFragmentPageListener implements ViewPager.OnPageChangeListener {
    final HomeFragment homeFragment;

    HomeFragmentPageListener(HomeFragment homeFragment){
        this.homeFragment = homeFragment;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        WeatherOn.getEventBus().post(new PageSwitchEvent(position));
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
