/* Injected when a page has loaded (DpsWebViewClient.onPageFinished). Reports the page's touch
   events to the viewer as _adobedps_native_overlay.jsEvent(type, x, y, dx, dy, consumed), so the
   viewer can decide whether a gesture belongs to the page or to itself:
   x, y: the touch position in the page's viewport (CSS pixels);
   dx, dy: the distance since touchstart, positive when the finger moved left / up;
   consumed: the page took the gesture (a handler called preventDefault, or the touch moves an
   element that can still scroll that way; such elements are marked by adobedps_walk_dom_elements.js).
   The Java side replaces the placeholder below with true on API level 15, where the page also asks
   api15CanScroll whether the web view itself can still scroll. */
(function () {
    var nativeOverlay = window._adobedps_native_overlay;
    if (!nativeOverlay || window._adobedps_event_bridge) {
        return;
    }
    window._adobedps_event_bridge = true;

    var isApi15 = VALUE_FROM_JAVA__IS_API_15;
    var startX = 0, startY = 0, gestureConsumed = false;

    function touchPoint(event) {
        var touch = (event.changedTouches && event.changedTouches[0]) || (event.touches && event.touches[0]);
        return touch ? { x: Math.round(touch.clientX), y: Math.round(touch.clientY) } : { x: startX, y: startY };
    }

    /* True when an element marked scrollable, from the touched one up, can still scroll by dx, dy. */
    function elementCanScroll(element, dx, dy) {
        var horizontal = Math.abs(dx) > Math.abs(dy);
        for (; element && element !== document.documentElement; element = element.parentNode) {
            if (!element._adobedps_scrollable) {
                continue;
            }
            if (horizontal) {
                if ((dx > 0 && element.scrollLeft + element.clientWidth < element.scrollWidth) || (dx < 0 && element.scrollLeft > 0)) {
                    return true;
                }
            } else {
                if ((dy > 0 && element.scrollTop + element.clientHeight < element.scrollHeight) || (dy < 0 && element.scrollTop > 0)) {
                    return true;
                }
            }
        }
        return false;
    }

    function onTouchStart(event) {
        var p = touchPoint(event);
        startX = p.x;
        startY = p.y;
        gestureConsumed = event.defaultPrevented;
        nativeOverlay.jsEvent('touchstart', p.x, p.y, 0, 0, gestureConsumed);
    }

    function onTouchMove(event) {
        var p = touchPoint(event);
        var dx = startX - p.x, dy = startY - p.y;
        var consumed = event.defaultPrevented || elementCanScroll(event.target, dx, dy);
        if (!consumed && isApi15) {
            consumed = nativeOverlay.api15CanScroll(Math.round(window.pageXOffset), Math.round(window.pageYOffset), dx, dy);
        }
        gestureConsumed = gestureConsumed || consumed;
        nativeOverlay.jsEvent('touchmove', p.x, p.y, dx, dy, consumed);
    }

    function onTouchEnd(event) {
        var p = touchPoint(event);
        nativeOverlay.jsEvent(event.type, p.x, p.y, startX - p.x, startY - p.y, gestureConsumed || event.defaultPrevented);
        gestureConsumed = false;
    }

    /* Bubble phase on window: the page's own handlers run first and may call preventDefault. */
    window.addEventListener('touchstart', onTouchStart, false);
    window.addEventListener('touchmove', onTouchMove, false);
    window.addEventListener('touchend', onTouchEnd, false);
    window.addEventListener('touchcancel', onTouchEnd, false);
})();
