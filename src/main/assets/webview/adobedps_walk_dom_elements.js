/* Injected when a page has loaded, after adobe_event_bridge.js. Walks the page's elements and marks
   those that scroll their own content (overflow auto or scroll, with more content than room) with
   _adobedps_scrollable, which the event bridge reads to tell the viewer that a move belongs to the
   page. The walk runs again when the page finishes loading its resources and on resize. */
(function () {
    function isScrollable(element) {
        var style = window.getComputedStyle(element);
        if (!style) {
            return false;
        }
        var scrollsX = (style.overflowX === 'auto' || style.overflowX === 'scroll') && element.scrollWidth > element.clientWidth;
        var scrollsY = (style.overflowY === 'auto' || style.overflowY === 'scroll') && element.scrollHeight > element.clientHeight;
        return scrollsX || scrollsY;
    }

    function walkDomElements() {
        var elements = document.body ? document.body.getElementsByTagName('*') : [];
        for (var i = 0; i < elements.length; i++) {
            elements[i]._adobedps_scrollable = isScrollable(elements[i]);
        }
    }

    walkDomElements();
    if (!window._adobedps_walk_listeners) {
        window._adobedps_walk_listeners = true;
        window.addEventListener('load', walkDomElements, false);
        window.addEventListener('resize', walkDomElements, false);
    }
})();
