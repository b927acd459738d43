package com.ebay.kijiji.parser.feature;

import android.content.Context;

import com.ebay.kijiji.R;
import com.ebay.kijiji.model.ad.EBayFeature;
import com.ebay.kijiji.model.ad.EBayFeatureForPostAd;
import com.ebay.kijiji.model.ad.EBayFeatureOption;
import com.ebay.kijiji.parser.xml.EBayXMLParser;
import com.ebay.kijiji.utils.DateUtils;
import com.ebay.kijiji.utils.UIUtils;

import javax.xml.xpath.XPath;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parses the features of an ad. Like EBayAdParser, it matches child tags by their literal prefixed
 * names and skips unknown children; when a tag repeats, the last one wins.
 *
 * An active feature (under feat:features-active):
 * <pre>
 * &lt;feat:feature-active name="AD_URGENT"&gt;
 *   &lt;feat:display&gt;true&lt;/feat:display&gt;
 *   &lt;feat:start-date-time&gt;...&lt;/feat:start-date-time&gt;
 *   &lt;feat:end-date-time&gt;...&lt;/feat:end-date-time&gt;
 * &lt;/feat:feature-active&gt;
 * </pre>
 * A feature offered when posting (under feature:features):
 * <pre>
 * &lt;feature:feature-group name="AD_URGENT"&gt;
 *   &lt;feature:feature-option id="..."&gt;
 *     &lt;feature:duration&gt;7&lt;/feature:duration&gt;
 *     &lt;feature:price&gt;5.00&lt;/feature:price&gt;
 *   &lt;/feature:feature-option&gt;
 * &lt;/feature:feature-group&gt;
 * </pre>
 * Dates are in the ad's date format, read as EBayAdParser reads the ad's dates.
 */
public class EBayFeatureXMLParser extends EBayXMLParser {

    public EBayFeatureXMLParser(Context context) {
        super(context);
    }

    public EBayFeatureXMLParser(XPath xpath, Context context) {
        super(xpath, context);
    }

    /**
     * Reads one feat:feature-active element. A missing child leaves its value unset. Display is
     * true only for the exact text "true" after trimming. A date not in the API form gives null.
     */
    public EBayFeature parseFeature(Element featureNode) {
        EBayFeature feature = new EBayFeature();
        // A missing name attribute gives an empty string, not null.
        feature.setFeatureName(featureNode.getAttribute("name"));

        NodeList nodes = featureNode.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            // Text and comment nodes between the children are skipped.
            if (nodes.item(i) instanceof Element) {
                Element node = (Element) nodes.item(i);
                String nodeName = node.getTagName();
                if ("feat:display".equals(nodeName)) {
                    feature.setFeatureDisplay("true".equals(node.getTextContent().trim()));
                } else if ("feat:start-date-time".equals(nodeName)) {
                    // The TimeZone string resource holds the hours used when the date carries no
                    // zone. It must parse as an integer or this throws NumberFormatException.
                    // Untrimmed text is fine, since parseBolt trims.
                    feature.setFeatureStartDate(DateUtils.parseBolt(node.getTextContent(), Integer.parseInt(this.context.getString(R.string.TimeZone))));
                } else if ("feat:end-date-time".equals(nodeName)) {
                    feature.setFeatureEndDate(DateUtils.parseBolt(node.getTextContent(), Integer.parseInt(this.context.getString(R.string.TimeZone))));
                }
            }
        }
        return feature;
    }

    /**
     * The options keep document order. A duration or price that is not a number stays null.
     */
    public EBayFeatureForPostAd parseFeatureForPostAd(Element groupNode) {
        EBayFeatureForPostAd feature = new EBayFeatureForPostAd();
        feature.setFeatureName(groupNode.getAttribute("name"));

        NodeList nodes = groupNode.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            // Only feature:feature-option children are read; anything else in the group is
            // ignored.
            if (nodes.item(i) instanceof Element && "feature:feature-option".equals(((Element) nodes.item(i)).getTagName())) {
                Element optionNode = (Element) nodes.item(i);
                EBayFeatureOption option = new EBayFeatureOption();
                // A missing id attribute gives an empty string, not null.
                option.setFeatureOptionId(optionNode.getAttribute("id"));

                NodeList optionChildren = optionNode.getChildNodes();
                for (int j = 0; j < optionChildren.getLength(); j++) {
                    if (optionChildren.item(j) instanceof Element) {
                        Element node = (Element) optionChildren.item(j);
                        // Trimmed so that whitespace and line breaks around the number still pass
                        // the checks.
                        String text = node.getTextContent().trim();
                        if ("feature:duration".equals(node.getTagName()) && UIUtils.isInteger(text)) {
                            option.setFeatureDuration(Integer.valueOf(text));
                        } else if ("feature:price".equals(node.getTagName()) && UIUtils.isNumeric(text)) {
                            option.setFeaturePrice(Float.valueOf(text));
                        }
                    }
                }
                // Every option is added, even one whose duration and price both stayed null.
                feature.getFeatureOptionList().add(option);
            }
        }
        return feature;
    }
}
