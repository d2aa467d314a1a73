package com.melrelix.web.panel;

import com.melrelix.web.component.Icon;
import com.melrelix.web.data.NameData;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasComponents;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.HasStyle;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.component.html.Div;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of the desktop's panels: the title and icon of its tab, layers of which one is shown,
 * and a footer. With a layer message, layer 0 holds the message that asks the user to select
 * something and the layers added after it hold the content; without one, the first layer shown is
 * the content.
 */
@Tag(Tag.DIV)
public class AbstractPanel extends Component implements HasComponents, HasSize, HasStyle
{
	private final String title;

	private final Icon icon;

	private NameData data;

	private final List<Component> layers = new ArrayList<>();

	private final Div content = new Div();

	private final Div footer = new Div();

	private int layer = 0;

	/**
	 * The index of the first content layer: 1 after a message layer, else 0.
	 */
	private final int firstContent;

	public AbstractPanel(String title, Icon icon)
	{
		this(title, icon, null);
	}

	public AbstractPanel(String title, Icon icon, String layerMessage)
	{
		this.title = title;
		this.icon = icon;
		setSizeFull();
		addClassName("bc-flex-vertical");
		// The panel can take the focus, so that its tab's selection moves the keyboard to it.
		getElement().setAttribute("tabindex", "-1");

		content.addClassName("bc-flex-fill");
		add(content);
		footer.addClassName("bc-footer");
		footer.setVisible(false);
		add(footer);

		firstContent = (layerMessage != null) ? 1 : 0;
		if (layerMessage != null)
		{
			Div message = new Div();
			message.addClassName("bc-empty-layer");
			message.setText(layerMessage);
			addLayer(message);
		}
	}

	public String getTitle()
	{
		return title;
	}

	public Icon getIcon()
	{
		return icon;
	}

	public NameData getData()
	{
		return data;
	}

	public void setData(NameData data)
	{
		this.data = data;
	}

	/**
	 * Adds a layer, hidden until it is shown.
	 */
	public void addLayer(Component layer)
	{
		layer.setVisible(layers.size() == this.layer);
		layers.add(layer);
		content.add(layer);
	}

	/**
	 * Shows the layer of the index and hides the others.
	 */
	public void showLayer(int index)
	{
		layer = index;
		for (int i = 0; i < layers.size(); i++)
			layers.get(i).setVisible(i == index);
	}

	/**
	 * Whether a content layer, rather than the message layer, is shown.
	 */
	public boolean isContentVisible()
	{
		return layer >= firstContent;
	}

	/**
	 * Adds a component to the footer, which shows once it holds one.
	 */
	public void addFooterItem(Component item)
	{
		footer.add(item);
		footer.setVisible(true);
	}

	public void focus()
	{
		getElement().callJsFunction("focus");
	}
}
