/*
 * Pulls linking ids out of device XML with a pull parser. parseResult reads the id, image_id and
 * version attributes of result elements; parseSvg reads the root svg id and the ids of its direct
 * g children. Both methods swallow parse errors and return whatever they gathered before the
 * failure, so malformed input yields empty or partial sets rather than an exception. XmlCursor
 * moves forward to the next start tag with a given name and tracks element depth as it goes.
 */
package result;

import java.io.StringReader;
import java.util.HashSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

abstract class XmlResultParser
{
    static class SvgInfo
    {
        /**
         * Stays -1 unless the root svg carries a positive integer id.
         */
        public int svgId = -1;
        public HashSet<Integer> groupIds = new HashSet<Integer>();
    }

    static class ParsedResults
    {
        public HashSet<Integer> ids;
        public HashSet<Integer> imageIds;
        public int version;

        public ParsedResults()
        {
            ids = new HashSet<Integer>();
            imageIds = new HashSet<Integer>();
            version = -1;
        }
    }

    private static class XmlCursor
    {
        private XmlPullParser parser;
        /**
         * -1 before the first element, so the root element sits at depth 0.
         */
        int depth = -1;

        public XmlCursor(String xml) throws Exception
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            parser = factory.newPullParser();
            parser.setInput(new StringReader(xml));
        }

        /**
         * Counts every start and end tag it passes. Example for <svg><g/></svg>: the first call
         * with "svg" stops at depth 0, a call with "g" stops at depth 1, and a further call passes
         * both end tags and returns false at the end of the document.
         */
        public boolean enterElement(String name) throws Exception
        {
            int eventType;
            if (this.depth > -1) //allows enterElement to be called on the first element if little or no traversal required
                eventType = parser.next();
            else
                eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                if (eventType == XmlPullParser.END_TAG)
                {
                    this.depth--;
                }
                else if (eventType == XmlPullParser.START_TAG)
                {
                    String elName = parser.getName();
                    this.depth++;
                    if (elName.equals(name))
                    {
                        return true;
                    }
                }
                eventType = parser.next();
            }
            return false;
        }

        public String getAttribute(String name)
        {
            return parser.getAttributeValue(null, name);
        }

        /**
         * Returns null when the attribute is missing or is not an integer, because Integer.valueOf
         * then throws and the exception is caught.
         */
        public Integer getIntAttribute(String name)
        {
            try
            {
                String attr = getAttribute(name);
                return Integer.valueOf(attr);
            }
            catch (Exception ex)
            {
                return null;
            }
        }

    }

    static SvgInfo parseSvg(String xml)
    {
        SvgInfo info = new SvgInfo();
        int svgTagId = -1;
        try
        {
            XmlCursor cursor = new XmlCursor(xml);
            if (cursor.enterElement("svg"))
            {
                // The id is read only when svg is the root element.
                if (cursor.depth == 0)
                {
                    try
                    {
                        svgTagId = Integer.valueOf(cursor.getAttribute("id"));
                    }
                    catch (Exception ex)
                    {
                    }
                }

                while (cursor.enterElement("g"))
                {
                    if (cursor.depth == 1)
                    { //only groups directly below the svg element are collected
                        try
                        {
                            info.groupIds.add(Integer.valueOf(cursor.getAttribute("id")));
                        }
                        catch (Exception ex)
                        {
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
        }

        // Non-positive ids are ignored, so svgId stays -1.
        if (svgTagId > 0)
            info.svgId = svgTagId;

        return info;
    }

    public static ParsedResults parseResult(String xml)
    {
        ParsedResults parse = new ParsedResults();
        int firstId = -1;
        try
        {
            XmlCursor cursor = new XmlCursor(xml);
            // Every result element is visited, however deeply it is nested. Ids and image_ids of
            // zero or below are skipped.
            while (cursor.enterElement("result"))
            {
                Integer idVal = cursor.getIntAttribute("id");
                if (idVal != null && idVal > 0)
                {
                    parse.ids.add(idVal);
                    if (firstId <= 0)
                        firstId = idVal;
                }

                Integer imageId = cursor.getIntAttribute("image_id");
                if (imageId != null && imageId > 0)
                {
                    parse.imageIds.add(imageId);
                }

                Integer version = cursor.getIntAttribute("version");
                if (version != null)
                {
                    parse.version = version;
                }
            }
        }
        catch (Exception ex)
        {
        }

        // When no version attribute is present and results have ids but no image_id, the first
        // positive id is used as the image id. For example, <result id="7"/> gives ids {7} and
        // imageIds {7}.
        if (parse.version == -1)
        { //version not set, so default it
            parse.version = 1;
            if (parse.ids.size() > 0 && parse.imageIds.size() == 0)
                parse.imageIds.add(firstId);
        }

        return parse;
    }
}
