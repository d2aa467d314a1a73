package com.melrelix.web.component;

import com.melrelix.web.util.StateChangeListener;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.splitlayout.SplitLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A split layout of any number of panes: the first two are its own, and each further pane nests
 * a split panel of the same orientation in place of the secondary pane. The layout does not report
 * its splitter, so the position, the percentage taken by the primary pane, is kept here and read
 * from the browser when the user has dragged the splitter; the listeners hear of it then.
 */
public class SplitPanel extends SplitLayout
{
	private static final String READ_POSITION = "const v = this.orientation === 'vertical';"
		+ "const p = this.querySelector(':scope > [slot=primary]'), s = this.querySelector(':scope > [slot=secondary]');"
		+ "const a = v ? p.offsetHeight : p.offsetWidth, b = v ? s.offsetHeight : s.offsetWidth;"
		+ "return a + b > 0 ? 100 * a / (a + b) : 50;";

	private final StateChangeListener listeners = new StateChangeListener(this);

	private double splitterPosition = 50;

	/**
	 * The nested panel that holds the third and further panes.
	 */
	private SplitPanel next;

	public SplitPanel()
	{
		addSplitterDragendListener(event -> getElement().executeJs(READ_POSITION).then(Double.class, position -> {
			splitterPosition = position;
			listeners.stateChanged();
		}));
	}

	public StateChangeListener getListeners()
	{
		return listeners;
	}

	/**
	 * Adds the next pane.
	 * @param component The pane's component.
	 * @param resetSplitters Whether the panes are then given equal sizes.
	 */
	public void add(Component component, boolean resetSplitters)
	{
		if (getPrimaryComponent() == null)
			addToPrimary(component);
		else if (getSecondaryComponent() == null)
			addToSecondary(component);
		else if (next != null)
			next.add(component, false);
		else
		{
			Component secondary = getSecondaryComponent();
			remove(secondary);
			next = new SplitPanel();
			next.setOrientation(getOrientation());
			next.add(secondary, false);
			next.add(component, false);
			addToSecondary(next);
		}
		if (resetSplitters)
			resetSplitters();
	}

	/**
	 * Gives every pane the same size.
	 */
	public void resetSplitters()
	{
		setSplitterPosition(100.0 / getPaneCount());
		if (next != null)
			next.resetSplitters();
	}

	private int getPaneCount()
	{
		if (next != null)
			return 1 + next.getPaneCount();
		return getSecondaryComponent() != null ? 2 : 1;
	}

	public double getSplitterPosition()
	{
		return splitterPosition;
	}

	@Override
	public void setSplitterPosition(double position)
	{
		splitterPosition = position;
		super.setSplitterPosition(position);
	}

	/**
	 * This panel and the split panels inside it, in the order of their panes.
	 */
	public List<SplitPanel> getPanels()
	{
		List<SplitPanel> panels = new ArrayList<>();
		panels.add(this);
		for (Component pane : new Component[] { getPrimaryComponent(), getSecondaryComponent() })
			if (pane instanceof SplitPanel)
				panels.addAll(((SplitPanel) pane).getPanels());
		return panels;
	}
}
