/*
 * Adds background, text and shadow parts to a Conf. All three are transient, so Java serialization
 * leaves them out and they come back null.
 */
package cn.galvivo.server.bean.film;

import cn.galvivo.server.bean.film.parent.Conf;

import java.io.Serializable;

public class ScenarioText extends Conf implements Serializable
{
	private static final long serialVersionUID = 3667723567299112074L;

	private transient ConfBack back;
	private transient ConfText text;
	private transient Shadow shadow;

	public ConfBack getBack()
	{
		return back;
	}

	public void setBack(ConfBack back)
	{
		this.back = back;
	}

	public ConfText getText()
	{
		return text;
	}

	public void setText(ConfText text)
	{
		this.text = text;
	}

	public Shadow getShadow()
	{
		return shadow;
	}

	public void setShadow(Shadow shadow)
	{
		this.shadow = shadow;
	}

}
