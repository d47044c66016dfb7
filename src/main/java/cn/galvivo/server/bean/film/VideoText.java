/*
 * Adds a background resource, a list of text items and a border position to a Conf.
 */
package cn.galvivo.server.bean.film;

import cn.galvivo.server.bean.film.parent.Conf;
import cn.galvivo.server.bean.film.parent.ResourceFile;

import java.io.Serializable;
import java.util.List;

/**
 * Declares no serialVersionUID, so Java serialization derives one from the class structure.
 */
public class VideoText extends Conf implements Serializable
{

	private ResourceFile bg;
	private List<ConfText> items;
	private Position border;

	public ResourceFile getBg()
	{
		return bg;
	}

	public void setBg(ResourceFile bg)
	{
		this.bg = bg;
	}

	public Position getBorder()
	{
		return border;
	}

	public void setBorder(Position border)
	{
		this.border = border;
	}

	public List<ConfText> getItems()
	{
		return items;
	}

	public void setItems(List<ConfText> items)
	{
		this.items = items;
	}

}
