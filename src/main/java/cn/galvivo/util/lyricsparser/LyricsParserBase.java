package cn.galvivo.util.lyricsparser;

import java.nio.charset.Charset;

public abstract class LyricsParserBase {

	/**
	 * Defaults to UTF-8 until setCharset replaces it.
	 */
	protected Charset charset = Charset.forName("UTF-8");
	
	public void setCharset(Charset charset){
		this.charset = charset;
	}

}
