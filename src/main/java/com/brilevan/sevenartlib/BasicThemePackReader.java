/*
 * Turns a theme pack XML file, given as an XML resource id or an asset name, into the pack fields
 * inherited from ThemePackReader, including the list of theme resource ids. Both read methods open
 * a pull parser, pass it to one shared parse loop and close the source whatever happens. The loop
 * resets every field, requires the first start tag to be the pack root, reads its attributes, then
 * resolves each theme child to an XML resource id. Every parse, lookup or structure error becomes
 * an unchecked exception that names the file.
 */
package com.brilevan.sevenartlib;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads a theme pack file, from resources or assets:
 * <pre>
 * &lt;theme-pack id="..." group="..." title="..." prefsTitle="..." prefsDescription="..."
 *         description="..." authorInfo="..." showPreviewFrame="true|false"&gt;
 *     &lt;theme resource="@xml/..."/&gt;
 * &lt;/theme-pack&gt;
 * </pre>
 * A file that cannot be parsed is a RuntimeException naming it.
 */
public class BasicThemePackReader extends ThemePackReader
{
	private static final String TAG = "BasicThemePackReader";
	private static final String PACK_TAG = "theme-pack";
	private static final String THEME_TAG = "theme";

	@Override
	public void read(Context context, int nXmlResId)
	{
		// Worked out before opening the file, so the error message has a name even when getXml
		// itself fails.
		String sName = describeResource(context, nXmlResId);
		XmlResourceParser xml = null;
		try
		{
			xml = context.getResources().getXml(nXmlResId);
			parse(context, xml, sName);
		}
		catch(Resources.NotFoundException | XmlPullParserException | IOException e)
		{
			// Turns lookup and parser failures into one unchecked exception; RuntimeExceptions
			// thrown by parse pass through as they are.
			throw new RuntimeException("failed to read theme pack " + sName + ": " + e.getMessage(), e);
		}
		finally
		{
			if(null != xml)
			{
				xml.close();
			}
		}
	}

	@Override
	public void read(Context context, String sAssetName)
	{
		String sName = "asset " + sAssetName;
		InputStream in = null;
		try
		{
			in = context.getAssets().open(sAssetName);
			XmlPullParser xml = Xml.newPullParser();
			// The asset bytes are decoded as UTF-8.
			xml.setInput(in, "UTF-8");
			parse(context, xml, sName);
		}
		catch(Resources.NotFoundException | XmlPullParserException | IOException e)
		{
			throw new RuntimeException("failed to read theme pack " + sName + ": " + e.getMessage(), e);
		}
		finally
		{
			if(null != in)
			{
				try
				{
					// A failed close is ignored, so it cannot replace an exception already leaving
					// the try block.
					in.close();
				}
				catch(IOException e)
				{
					// nothing to do
				}
			}
		}
	}

	private void parse(Context context, XmlPullParser xml, String sName) throws XmlPullParserException, IOException
	{
		// every read starts from scratch, so nothing of an earlier read survives
		mPackId = mGroup = mTitle = mPrefsTitle = mPrefsDescription = mDescription = mAuthorInfo = null;
		// True here matches readPackAttributes, where a missing attribute also means true.
		mShowPreviewFrame = true;
		mThemeResourceList = null;

		ArrayList<ThemeResource> themeList = new ArrayList<ThemeResource>();
		boolean bRootFound = false;
		int nEvent = xml.getEventType();
		while(nEvent != XmlPullParser.END_DOCUMENT)
		{
			if(nEvent == XmlPullParser.START_TAG)
			{
				String sTag = xml.getName();
				// Only the first start tag is checked as the root; a later theme-pack tag reaches
				// the ignore branch below.
				if(!bRootFound)
				{
					if(!PACK_TAG.equals(sTag))
					{
						throw new RuntimeException("theme pack " + sName + ": root tag must be <" + PACK_TAG + ">, found <" + sTag + ">");
					}
					readPackAttributes(context, xml, sName);
					bRootFound = true;
				}
				else if(THEME_TAG.equals(sTag))
				{
					String sResource = xml.getAttributeValue(null, "resource");
					// A missing or empty attribute gives 0 without a lookup; a 0 from
					// resolveReference is treated as unresolved as well.
					int nResId = TextUtils.isEmpty(sResource) ? 0 : ThemeReader.resolveReference(context, sResource, "xml");
					if(0 == nResId)
					{
						throw new RuntimeException("theme pack " + sName + ": invalid theme resource '" + sResource + "'");
					}
					themeList.add(new ThemeResource(nResId));
				}
				else
				{
					Log.d(TAG, "theme pack " + sName + ": ignoring tag <" + sTag + ">");
				}
			}
			// Theme tags count at any depth below the root, because the loop checks only tag names
			// and never nesting.
			nEvent = xml.next();
		}

		if(!bRootFound)
		{
			throw new RuntimeException("theme pack " + sName + ": no <" + PACK_TAG + "> tag found");
		}

		// no <theme> child: the pack has no theme metadata
		mThemeResourceList = themeList.isEmpty() ? null : themeList;
	}

	private void readPackAttributes(Context context, XmlPullParser xml, String sName)
	{
		mPackId = ThemeReader.readText(context, xml, "id");
		// An empty id stops the read just as a missing one does.
		if(TextUtils.isEmpty(mPackId))
		{
			throw new RuntimeException("theme pack " + sName + ": id not specified");
		}
		mGroup = ThemeReader.readText(context, xml, "group");
		// An empty group is stored as null, so callers have only one value that means no group.
		if(TextUtils.isEmpty(mGroup))
		{
			mGroup = null;
		}
		mTitle = ThemeReader.readText(context, xml, "title");
		mPrefsTitle = ThemeReader.readText(context, xml, "prefsTitle");
		mPrefsDescription = ThemeReader.readText(context, xml, "prefsDescription");
		mDescription = ThemeReader.readText(context, xml, "description");
		mAuthorInfo = ThemeReader.readText(context, xml, "authorInfo");
		String sShowFrame = xml.getAttributeValue(null, "showPreviewFrame");
		// A missing attribute means true; otherwise only a case-insensitive "true" gives true, so
		// "yes" gives false.
		mShowPreviewFrame = (null == sShowFrame) || Boolean.parseBoolean(sShowFrame);
	}

	private static String describeResource(Context context, int nResId)
	{
		try
		{
			return context.getResources().getResourceName(nResId);
		}
		catch(Resources.NotFoundException e)
		{
			// Used when the id has no resource name; for example 2131361793 becomes "resource
			// 0x7f0a0001".
			return "resource 0x" + Integer.toHexString(nResId);
		}
	}
}
