package com.garderel.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Makes a long menu scroll: it shows at most scrollCount items at a time, between an up and a
 * down arrow item that scroll the list every interval milliseconds while the mouse rests on
 * them. The first topFixedCount and last bottomFixedCount items always stay in view. The items
 * are read again each time the menu opens, so a menu that is refilled keeps scrolling.
 */
public class MenuScroller {

	private final JPopupMenu _menu;
	private final int _scrollCount;
	private final int _topFixed;
	private final int _bottomFixed;
	private final JMenuItem _up = new JMenuItem("\u25B2");
	private final JMenuItem _down = new JMenuItem("\u25BC");
	private final Timer _upTimer;
	private final Timer _downTimer;
	private Component[] _items = new Component[0];
	private int _first = 0;

	public static MenuScroller setScrollerFor(JMenu menu, int scrollCount, int intervalMs) {
		return setScrollerFor(menu, scrollCount, intervalMs, 0, 0);
	}

	public static MenuScroller setScrollerFor(JMenu menu, int scrollCount, int intervalMs,
			int topFixedCount, int bottomFixedCount) {
		return new MenuScroller(menu.getPopupMenu(), scrollCount, intervalMs, topFixedCount, bottomFixedCount);
	}

	MenuScroller(JPopupMenu menu, int scrollCount, int intervalMs, int topFixed, int bottomFixed) {
		_menu = menu;
		_scrollCount = Math.max(1, scrollCount);
		_topFixed = topFixed;
		_bottomFixed = bottomFixed;
		_upTimer = new Timer(intervalMs, (ActionEvent e) -> scroll(-1));
		_downTimer = new Timer(intervalMs, (ActionEvent e) -> scroll(1));
		_up.addChangeListener(new ArmListener(_up, _upTimer));
		_down.addChangeListener(new ArmListener(_down, _downTimer));
		menu.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				collectItems();
				refresh();
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				restore();
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
				restore();
			}
		});
	}

	private void collectItems() {
		List<Component> list = new ArrayList<>();
		for (Component c : _menu.getComponents()) {
			if (c != _up && c != _down) {
				list.add(c);
			}
		}
		_items = list.toArray(new Component[0]);
	}

	private int scrollable() {
		return _items.length - _topFixed - _bottomFixed;
	}

	private void scroll(int step) {
		int max = Math.max(0, scrollable() - _scrollCount);
		int first = Math.max(0, Math.min(max, _first + step));
		if (first != _first) {
			_first = first;
			refresh();
		}
	}

	private void refresh() {
		_menu.removeAll();
		int n = scrollable();
		if (n <= _scrollCount) {
			for (Component c : _items) {
				_menu.add(c);
			}
		} else {
			_first = Math.max(0, Math.min(_first, n - _scrollCount));
			for (int i = 0; i < _topFixed; i++) {
				_menu.add(_items[i]);
			}
			_menu.add(_up);
			for (int i = _first; i < _first + _scrollCount; i++) {
				_menu.add(_items[_topFixed + i]);
			}
			_menu.add(_down);
			for (int i = _items.length - _bottomFixed; i < _items.length; i++) {
				_menu.add(_items[i]);
			}
			_up.setEnabled(_first > 0);
			_down.setEnabled(_first < n - _scrollCount);
		}
		_menu.revalidate();
		_menu.repaint();
		if (_menu.isVisible()) {
			_menu.pack();
		}
	}

	/**
	 * Puts every item back in its place, so code that fills the menu sees it whole.
	 */
	private void restore() {
		_upTimer.stop();
		_downTimer.stop();
		_menu.removeAll();
		for (Component c : _items) {
			_menu.add(c);
		}
	}

	private static class ArmListener implements ChangeListener {
		private final JMenuItem _item;
		private final Timer _timer;

		ArmListener(JMenuItem item, Timer timer) {
			_item = item;
			_timer = timer;
		}

		@Override
		public void stateChanged(ChangeEvent e) {
			if (_item.isArmed() && !_timer.isRunning()) {
				_timer.start();
			} else if (!_item.isArmed() && _timer.isRunning()) {
				_timer.stop();
			}
		}
	}
}
