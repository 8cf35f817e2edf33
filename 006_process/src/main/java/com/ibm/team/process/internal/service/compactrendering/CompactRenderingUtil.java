package com.ibm.team.process.internal.service.compactrendering;

import com.ibm.team.process.internal.common.rest.representations.admin.CompactRenderingRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.OslcCompactDocumentRepresentation;

import javax.servlet.http.HttpServletRequest;

/**
 * Utility class for popup hover implementations.
 */
public class CompactRenderingUtil {
    
    public static final String SMALL_PREVIEW = "smallPreview"; //$NON-NLS-1$
    public static final String LARGE_PREVIEW = "largePreview"; //$NON-NLS-1$
    
    public enum PreviewSize { SMALL_PREVIEW, LARGE_PREVIEW };
    
    /**
     * Supported compact rendering requests formats (media types)
     * 
     */
    public enum RenderingRequestType { NONE, OSLC, JAZZ };
    
    public static final String COMPACT_RENDERING_CONTENT_TYPE           = "application/x-jazz-compact-rendering"; //$NON-NLS-1$
    public static final String OSLC_COMPACT_RENDERING_CONTENT_TYPE      = "application/x-oslc-compact+xml"; //$NON-NLS-1$
    public static final String CONTENT_TYPE_KEY                         = "Content-Type";   //$NON-NLS-1$
    
    /**
     * Creates an OSLC compact rendering representation with the provided preview URIs.
     * 
     * @param about The about attribute for the compact representation
     * @param title the title for the compact rendering representation
     * @param previewUriBase the base URI for the small preview and large preview rendering URIs. Cannot be null.
     *        The real preview URIs will look like:<i>escapedUriBase</i>/smallPreview and <i>escapedUriBase</i>/largePreview
     * @param iconUrl the icon URL. Can be null.
     */
    public static OslcCompactDocumentRepresentation createOslcCompactRepresentation(
                                           String about, String title,
                                           String previewUriBase, String iconUrl) {
    	OslcCompactDocumentRepresentation.OslcCompact representation = new OslcCompactDocumentRepresentation.OslcCompact();
    	
        representation.about = about;
        representation.title = title;
        
        OslcCompactDocumentRepresentation.OslcCompact.IconElement iconElement = new OslcCompactDocumentRepresentation.OslcCompact.IconElement();
        // A null icon URL is still wrapped in an icon element, so the icon element is always
        // present, even when it is empty.
        iconElement.iconUri = iconUrl;
        representation.icon = iconElement;                              
        
        OslcCompactDocumentRepresentation.OslcCompact.PreviewElement smallPreviewElement = new OslcCompactDocumentRepresentation.OslcCompact.PreviewElement();
        smallPreviewElement.document = new OslcCompactDocumentRepresentation.OslcCompact.PreviewElement.Document();
        
        smallPreviewElement.document.previewUri = previewUriBase + "/" +    //$NON-NLS-1$
                                                  CompactRenderingUtil.SMALL_PREVIEW;
                                                  
        OslcCompactDocumentRepresentation.OslcCompact.SmallPreview outerSmallPreviewElement = new OslcCompactDocumentRepresentation.OslcCompact.SmallPreview();
        outerSmallPreviewElement.preview = smallPreviewElement;
        representation.smallPreview = outerSmallPreviewElement;
        
        OslcCompactDocumentRepresentation.OslcCompact.PreviewElement largePreviewElement = new OslcCompactDocumentRepresentation.OslcCompact.PreviewElement();
        largePreviewElement.document = new OslcCompactDocumentRepresentation.OslcCompact.PreviewElement.Document();
        
        largePreviewElement.document.previewUri = previewUriBase + "/" +    //$NON-NLS-1$
                                                  CompactRenderingUtil.LARGE_PREVIEW;
        
        OslcCompactDocumentRepresentation.OslcCompact.LargePreview outerLargePreviewElement = new OslcCompactDocumentRepresentation.OslcCompact.LargePreview();
        outerLargePreviewElement.preview = largePreviewElement;
        representation.largePreview = outerLargePreviewElement;
        
        OslcCompactDocumentRepresentation documentRepresentation = new OslcCompactDocumentRepresentation();
        documentRepresentation.compact = representation;
        
        return documentRepresentation;
    }
    
    /**
     * Creates a compact rendering representation with the provided preview URIs.
     * 
     * @param about The about attribute for the compact representation
     * @param title the title for the compact rendering representation
     * @param previewUriBase the base URI for the small preview and large preview rendering URIs. Cannot be null.
     *        The real preview URIs will look like:<i>escapedUriBase</i>/smallPreview and <i>escapedUriBase</i>/largePreview
     * @param iconUrl the icon URL. Can be null.
     */
    public static CompactRenderingRepresentation createCompactRenderingRepresentation(
                                           String about, String title,
                                           String previewUriBase, String iconUrl) {
        
    CompactRenderingRepresentation representation = new CompactRenderingRepresentation();
        
        representation.about = about;
        representation.title = title;
        
        // The icon element is built here but attached only at the end, together with both preview
        // elements.
        CompactRenderingRepresentation.IconElement iconElement = new CompactRenderingRepresentation.IconElement();
        iconElement.iconUri = iconUrl;
        
        CompactRenderingRepresentation.PreviewElement smallPreviewElement = new CompactRenderingRepresentation.PreviewElement();
        
        smallPreviewElement.previewUri = previewUriBase + "/" +    //$NON-NLS-1$
                                                  CompactRenderingUtil.SMALL_PREVIEW;
        CompactRenderingRepresentation.PreviewElement largePreviewElement = new CompactRenderingRepresentation.PreviewElement();
        
        largePreviewElement.previewUri = previewUriBase + "/" +    //$NON-NLS-1$
                                                  CompactRenderingUtil.LARGE_PREVIEW;
        
        representation.icon = iconElement;
        representation.smallPreview = smallPreviewElement;
        representation.largePreview = largePreviewElement;
        
        return representation;
    }
    
    
    /**
     * Determines if the request content is the expected one for a compact rendering
     * 
     * @param request the request from the HTTP servlet
     * @return <code>true</code> if the request is for a  compact rendering,
     *         <code>false</code> otherwise
     */
    public static boolean isCompactRenderingRequest(HttpServletRequest request) {
        
        boolean returnResult = false;
        
        String acceptHeader = request.getHeader("Accept"); //$NON-NLS-1$
            
        // The match is a plain substring test on the Accept header, so quality parameters and
        // other listed types are ignored; a missing header counts as no match.
        if ( (acceptHeader != null) &&
             (acceptHeader.contains(CompactRenderingUtil.COMPACT_RENDERING_CONTENT_TYPE)) ) {

            returnResult = true;
        } 
        
        return returnResult;
    } 
    
    /**
     * Determines if the request content it is  expected one for an OSLC compact representation
     * 
     * @param request the request from the HTTP servlet
     * @return <code>true</code> if the request is for a OSLC compact representation,
     *         <code>false</code> otherwise
     */
    public static boolean isOslcCompactRenderingRequest(HttpServletRequest request) {
        
        boolean returnResult = false;
        
        String acceptHeader = request.getHeader("Accept"); //$NON-NLS-1$
            
        if ( (acceptHeader != null) &&
             (acceptHeader.contains(CompactRenderingUtil.OSLC_COMPACT_RENDERING_CONTENT_TYPE)) ) {

            returnResult = true;
        } 
        
        return returnResult;
    } 
    
    /**
     * Returns the type of the request
     * 
     * @param request the request from the HTTP servlet
     * @return NONE if not compact rendering, OSLC if OSLC compact representation
     *         or JAZZ if Jazz compact rendering
     */
    public static RenderingRequestType getRenderingRequestType(HttpServletRequest request) {
        
        // OSLC is checked first, so an Accept header listing both media types is treated as OSLC.
        if(isOslcCompactRenderingRequest(request)){
            return RenderingRequestType.OSLC;
        }
        
        if(isCompactRenderingRequest(request)){
            return RenderingRequestType.JAZZ; 
        }
        
        return RenderingRequestType.NONE;
    }
    
    /**
     * Only the exact string "largePreview" gives the large size; null and every other value give
     * the small one.
     */
    public static PreviewSize getPreviewSize(String sizeKey) {
        if (LARGE_PREVIEW.equals(sizeKey)) {
            return PreviewSize.LARGE_PREVIEW;
        }
        else {
            return PreviewSize.SMALL_PREVIEW;
        }
    } 
    
}
