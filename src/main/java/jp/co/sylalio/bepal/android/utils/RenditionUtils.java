package jp.co.sylalio.bepal.android.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.foliomodel.Dimension;
import jp.co.sylalio.bepal.android.foliomodel.SupportedOrientations;
import jp.co.sylalio.bepal.android.foliomodel.TargetDimension;
import jp.co.sylalio.bepal.android.library.model.LibraryModel;
import jp.co.sylalio.bepal.android.model.Orientation;
import jp.co.sylalio.bepal.android.model.vo.FolioDescriptor;

/**
 * Keeps one folio per issue, or per issue and subpath for staged folios, preferring a viewable
 * folio and otherwise the rendition that best fits this device's display space.
 */
@Singleton
public class RenditionUtils {
    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    LibraryModel _libraryModel;

    @Inject
    FolioDescriptorUtils _folioDescriptorUtils;

    @Inject
    public RenditionUtils() {
    }

    /**
     * Rules: the first folio for a key is kept until beaten; a viewable folio is never replaced; a
     * viewable newcomer replaces a non-viewable one; between two non-viewable folios the better
     * rendition wins, and on a tie the older dated one wins. Empty input gives an empty list.
     */
    public List<FolioDescriptor> filterFolioByRenditions(List<FolioDescriptor> folios) {
        Map<String, FolioDescriptor> uniqueFolios = new HashMap<String, FolioDescriptor>();
        // Display spaces and default orientation are read once, so every comparison in this call
        // uses the same device values.
        Dimension portraitDisplaySpace = _deviceUtils.getPortraitDisplaySpace();
        Dimension landscapeDisplaySpace = _deviceUtils.getLandscapeDisplaySpace();
        Orientation currentDefaultOrientation = _deviceUtils.getDefaultOrientation();

        for (FolioDescriptor folio : folios) {
            // store by issue id, plus subpath for staged folios
            String key = folio.issueId;
            if (_folioDescriptorUtils.isStage(folio)) {
                // Staged folios of one issue with different subpaths stay as separate entries.
                key = folio.issueId + "_" +folio.subpath;
            }
            FolioDescriptor current = uniqueFolios.get(key);
            // if there's no current, it's clearly first in so is unique
            if (current == null) {
                uniqueFolios.put(key, folio);
            } else {
                // if current can be viewed, then it's no longer unique
                // because we've got something already in our set that can be
                // viewed
                if (!_folioDescriptorUtils.isViewable(current)) {
                    // Reached only when the kept folio is not viewable, so a viewable newcomer
                    // always wins here.
                    if (_folioDescriptorUtils.isViewable(folio)) {
                        uniqueFolios.put(key, folio);
                    } else {
                        // if neither are viewable yet, determine if the new
                        // folio is
                        // a better candidate than the one we currently have
                        // if it is, replace.
                        int compareFolioRenditions = compareFolioRenditions(folio,
                                current, portraitDisplaySpace,
                                landscapeDisplaySpace,
                                currentDefaultOrientation);
                        if (compareFolioRenditions > 0) {
                            uniqueFolios.put(key, folio);
                        } else if (compareFolioRenditions == 0) {
                            // if neither folio is viewable, and they
                            // have the same rendition score
                            // then... use the older one
                            Date currentDate = folio.date;
                            Date existingDate = current.date;
                            // The newcomer wins only if it has a date and the kept one has none or
                            // a later one; equal dates or a missing newcomer date keep the earlier
                            // entry.
                            if ((currentDate != null && existingDate == null) || (currentDate != null && existingDate != null && currentDate.before(existingDate))) {
                                uniqueFolios.put(key, folio);
                            }
                        }
                    }
                }
            }
        }
        // The list follows HashMap iteration order, not the order of the input list.
        List<FolioDescriptor> toReturn = new ArrayList<FolioDescriptor>(
                uniqueFolios.values());
        return toReturn;
    }

    /**
     * Area in pixels, for example 768 x 1024 gives 786432.
     */
    protected Integer getFolioPixelCount(FolioDescriptor folio) {
        return folio.targetDimensions.narrowDimension
                * folio.targetDimensions.wideDimension;
    }

    /**
     * Returns, for each
     * {@link jp.co.sylalio.bepal.android.model.Orientation}, 1 if the folio
     * is at least as large as the display space in that orientation, otherwise 0.
     * Both will be zero if the folio can only be viewed at a smaller size than
     * the available screen real estate.
     */
    protected Map<Orientation, Integer> largerThanDisplaySpace(FolioDescriptor folio, Dimension portraitDisplaySpace, Dimension landscapeDisplaySpace) {
        // Both start at 0, so an orientation the folio does not support never counts as covered.
        Map<Orientation, Integer> toReturn = new HashMap<Orientation, Integer>();
        toReturn.put(Orientation.LANDSCAPE, 0);
        toReturn.put(Orientation.PORTRAIT, 0);

        SupportedOrientations supportedOrientations = _folioDescriptorUtils
                .evaluateSupportedOrientations(folio);

        TargetDimension targetDimensions = folio.targetDimensions;

        if (supportedOrientations == null
                || supportedOrientations.equals(SupportedOrientations.BOTH)
                || supportedOrientations
                .equals(SupportedOrientations.PORTRAIT_ONLY)) {
            // Portrait compares the narrow side with the display width and the wide side with its
            // height; landscape below swaps them. A null supported-orientations value is treated
            // like BOTH.
            boolean fitsPortrait = (targetDimensions.narrowDimension >= portraitDisplaySpace.width)
                    && (targetDimensions.wideDimension >= portraitDisplaySpace.height);
            if (fitsPortrait) {
                toReturn.put(Orientation.PORTRAIT, 1);
            }
        }

        if (supportedOrientations == null
                || supportedOrientations.equals(SupportedOrientations.BOTH)
                || supportedOrientations
                .equals(SupportedOrientations.LANDSCAPE_ONLY)) {
            boolean fitsLandscape = (targetDimensions.narrowDimension >= landscapeDisplaySpace.height)
                    && (targetDimensions.wideDimension >= landscapeDisplaySpace.width);
            if (fitsLandscape) {
                toReturn.put(Orientation.LANDSCAPE, 1);
            }
        }

        return toReturn;
    }

    /**
     * Unused screen area in pixels when the folio is scaled to fit each orientation; smaller is
     * better. Unsupported orientations stay at Integer.MAX_VALUE so they always rank worst.
     */
    protected Map<Orientation, Integer> getFolioLetterBoxArea(
            FolioDescriptor folio, Dimension portraitDisplaySpace,
            Dimension landscapeDisplaySpace) {
        Map<Orientation, Integer> toReturn = new HashMap<Orientation, Integer>();
        toReturn.put(Orientation.LANDSCAPE, Integer.MAX_VALUE);
        toReturn.put(Orientation.PORTRAIT, Integer.MAX_VALUE);

        SupportedOrientations supportedOrientations = _folioDescriptorUtils
                .evaluateSupportedOrientations(folio);

        TargetDimension targetDimensions = folio.targetDimensions;

        if (supportedOrientations == null
                || supportedOrientations.equals(SupportedOrientations.BOTH)
                || supportedOrientations
                .equals(SupportedOrientations.PORTRAIT_ONLY)) {
            // Float arithmetic keeps the fraction until the final truncating cast. Example,
            // portrait display 800 x 1280 and folio 768 x 1024: box width 768 * 1280 / 1024 = 960
            // exceeds 800, so stacked height is 1024 * 800 / 768 = 1066 and the area is 800 *
            // (1280 - 1066) = 171200.
            int portraitBoxWidth = (int) ((float) targetDimensions.narrowDimension
                    * portraitDisplaySpace.height / targetDimensions.wideDimension);
            int portraitLetterBoxArea;
            // scaled to full height the folio is too wide, so fit it to the width instead
            if (portraitBoxWidth > portraitDisplaySpace.width) {
                int stackedHeight = (int) ((float) targetDimensions.wideDimension
                        * portraitDisplaySpace.width / targetDimensions.narrowDimension);
                portraitLetterBoxArea = portraitDisplaySpace.width
                        * (portraitDisplaySpace.height - stackedHeight);
            } else {
                portraitLetterBoxArea = portraitDisplaySpace.height
                        * (portraitDisplaySpace.width - portraitBoxWidth);
            }
            toReturn.put(Orientation.PORTRAIT, portraitLetterBoxArea);
        }

        if (supportedOrientations == null
                || supportedOrientations.equals(SupportedOrientations.BOTH)
                || supportedOrientations
                .equals(SupportedOrientations.LANDSCAPE_ONLY)) {
            // In landscape the wide side lies along the display width. Example, display 1280 x 800
            // and folio 768 x 1024: box width 1024 * 800 / 768 = 1066 fits, so the area is 800 *
            // (1280 - 1066) = 171200.
            int landscapeBoxWidth = (int) ((float) targetDimensions.wideDimension
                    * landscapeDisplaySpace.height / targetDimensions.narrowDimension);
            int landscapeLetterBoxArea;
            // scaled to full height the folio is too wide, so fit it to the width instead
            if (landscapeBoxWidth > landscapeDisplaySpace.width) {
                int stackedHeight = (int) ((float) targetDimensions.narrowDimension
                        * landscapeDisplaySpace.width / targetDimensions.wideDimension);
                landscapeLetterBoxArea = landscapeDisplaySpace.width
                        * (landscapeDisplaySpace.height - stackedHeight);
            } else {
                landscapeLetterBoxArea = landscapeDisplaySpace.height
                        * (landscapeDisplaySpace.width - landscapeBoxWidth);
            }

            toReturn.put(Orientation.LANDSCAPE, landscapeLetterBoxArea);
        }

        return toReturn;

    }

    /**
     * Returns, for each
     * {@link jp.co.sylalio.bepal.android.model.Orientation}, whether the
     * folio matches the device display space in that orientation: 2 if it
     * matches in the default orientation, 1 if it matches in the other one,
     * otherwise 0.
     */
    protected Map<Orientation, Integer> matchDisplaySpace(FolioDescriptor folio, Dimension portraitDisplaySpace, Dimension landscapeDisplaySpace, Orientation defaultOrientation) {
        // Only an exact pixel match counts; a larger or smaller folio scores 0.
        Map<Orientation, Integer> toReturn = new HashMap<Orientation, Integer>();
        toReturn.put(Orientation.LANDSCAPE, 0);
        toReturn.put(Orientation.PORTRAIT, 0);

        SupportedOrientations supportedOrientations = _folioDescriptorUtils
                .evaluateSupportedOrientations(folio);

        TargetDimension targetDimensions = folio.targetDimensions;

        if (supportedOrientations == null
                || supportedOrientations.equals(SupportedOrientations.BOTH)
                || supportedOrientations
                .equals(SupportedOrientations.PORTRAIT_ONLY)) {
            boolean matchPortrait = (targetDimensions.narrowDimension == portraitDisplaySpace.width)
                    && (targetDimensions.wideDimension == portraitDisplaySpace.height);
            if (matchPortrait) {
                int matchPortraitValue = 1;
                if (defaultOrientation == Orientation.PORTRAIT) {
                    matchPortraitValue = 2;
                }
                toReturn.put(Orientation.PORTRAIT, matchPortraitValue);
            }
        }

        if (supportedOrientations == null
                || supportedOrientations.equals(SupportedOrientations.BOTH)
                || supportedOrientations
                .equals(SupportedOrientations.LANDSCAPE_ONLY)) {
            boolean matchLandscape = (targetDimensions.narrowDimension == landscapeDisplaySpace.height)
                    && (targetDimensions.wideDimension == landscapeDisplaySpace.width);
            if (matchLandscape) {
                int matchLandscapeValue = 1;
                if (defaultOrientation == Orientation.LANDSCAPE) {
                    matchLandscapeValue = 2;
                }
                toReturn.put(Orientation.LANDSCAPE, matchLandscapeValue);
            }
        }

        return toReturn;
    }

    /**
     * Returns a positive value if folio1 is better than folio2, a negative
     * value if folio2 is better than folio1, and 0 if they are equal.
     */
    protected int compareFolioRenditions(FolioDescriptor folio1,
                                         FolioDescriptor folio2, Dimension portraitDisplaySpace,
                                         Dimension landscapeDisplaySpace, Orientation defaultOrientation) {
        int toReturn;
        // Criteria in order: exact match score, number of orientations covered, pixel count when
        // neither covers any, then letterbox area in the default orientation and then the other
        // one.
        Map<Orientation, Integer> matchControlSpace = matchDisplaySpace(folio1,
                portraitDisplaySpace, landscapeDisplaySpace,
                defaultOrientation);
        Integer portraitMatchFolio1 = matchControlSpace
                .get(Orientation.PORTRAIT);
        Integer landscapeMatchFolio1 = matchControlSpace
                .get(Orientation.LANDSCAPE);
        // Ranges from 0 to 3; a folio matching both orientations scores 2 + 1 = 3.
        Integer matchFolio1 = portraitMatchFolio1 + landscapeMatchFolio1;

        matchControlSpace = matchDisplaySpace(folio2, portraitDisplaySpace,
                landscapeDisplaySpace, defaultOrientation);
        Integer portraitMatchFolio2 = matchControlSpace
                .get(Orientation.PORTRAIT);
        Integer landscapeMatchFolio2 = matchControlSpace
                .get(Orientation.LANDSCAPE);
        Integer matchFolio2 = portraitMatchFolio2 + landscapeMatchFolio2;

        // if either matches the display space then, whichever matches best, wins.
        // otherwise go to the next criteria in order to determine which is
        // best.
        if (matchFolio1 > 0 || matchFolio2 > 0) {
            // Any exact match decides alone, even against a folio that covers more orientations.
            toReturn = matchFolio1.compareTo(matchFolio2);
        } else {
            Map<Orientation, Integer> largerThanControlSpace = largerThanDisplaySpace(
                    folio1, portraitDisplaySpace, landscapeDisplaySpace);
            Integer portraitLargerFolio1 = largerThanControlSpace
                    .get(Orientation.PORTRAIT);
            Integer landscapeLargerFolio1 = largerThanControlSpace
                    .get(Orientation.LANDSCAPE);
            Integer larger1 = portraitLargerFolio1 + landscapeLargerFolio1;

            largerThanControlSpace = largerThanDisplaySpace(folio2,
                    portraitDisplaySpace, landscapeDisplaySpace);
            Integer portraitLargerFolio2 = largerThanControlSpace
                    .get(Orientation.PORTRAIT);
            Integer landscapeLargerFolio2 = largerThanControlSpace
                    .get(Orientation.LANDSCAPE);
            Integer larger2 = portraitLargerFolio2 + landscapeLargerFolio2;

            // if at least one of these is not larger than the display space in
            // any orientation, compare how many orientations each covers.
            if (larger1 * larger2 == 0) {
                // With a zero product, equal counts can only mean both are 0, so pixel count is
                // used only when neither folio covers the display in any orientation.
                if (larger1 != larger2) {
                    // whichever has the most valid configuration wins.
                    toReturn = larger1.compareTo(larger2);
                } else {
                    // if neither is larger than the display space... whichever
                    // has the most pixels wins.
                    Integer pixelCount1 = getFolioPixelCount(folio1);
                    Integer pixelCount2 = getFolioPixelCount(folio2);
                    toReturn = pixelCount1.compareTo(pixelCount2);
                }
            } else {
                // Reached only when both folios cover at least one orientation.
                Map<Orientation, Integer> letterBoxAreas1 = getFolioLetterBoxArea(
                        folio1, portraitDisplaySpace, landscapeDisplaySpace);
                Integer letterBoxArea1 = letterBoxAreas1.get(defaultOrientation);

                Map<Orientation, Integer> letterBoxAreas2 = getFolioLetterBoxArea(
                        folio2, portraitDisplaySpace, landscapeDisplaySpace);
                Integer letterBoxArea2 = letterBoxAreas2.get(defaultOrientation);

                toReturn = letterBoxArea1.compareTo(letterBoxArea2);
                // Integer.compareTo yields -1, 0 or 1; negating makes the smaller letterbox the
                // winner.
                toReturn = -1 * toReturn;

                // Smallest Letter Box is Better
                if (toReturn == 0) {
                    // if they're even... compare the other one...
                    Orientation reverseDefaultOrientation = (defaultOrientation == Orientation.PORTRAIT ? Orientation.LANDSCAPE
                            : Orientation.PORTRAIT);
                    letterBoxArea1 = letterBoxAreas1
                            .get(reverseDefaultOrientation);
                    letterBoxArea2 = letterBoxAreas2
                            .get(reverseDefaultOrientation);
                    toReturn = letterBoxArea1.compareTo(letterBoxArea2);
                    toReturn = -1 * toReturn;
                }
                return toReturn;
            }
        }
        return toReturn;
    }
}
