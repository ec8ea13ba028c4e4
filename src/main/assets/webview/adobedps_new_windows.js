/* Injected when a page has loaded. Links the web view cannot follow itself go to the viewer through
   _adobedps_native_overlay.openInNewWindow: links that open a new window (a target other than
   _self, _parent or _top), window.open, and links whose scheme is not one a page loads (navto:,
   goto:, mailto:, market: ...). The viewer moves for navto: and goto:, and opens the others in the
   matching app. */
(function () {
    var nativeOverlay = window._adobedps_native_overlay;
    if (!nativeOverlay) {
        return;
    }
    var pageSchemes = ['http:', 'https:', 'file:', 'javascript:', 'about:', 'data:', 'blob:'];

    function absoluteUrl(url) {
        var anchor = document.createElement('a');
        anchor.href = String(url);
        return anchor.href;
    }

    window.open = function (url) {
        if (url) {
            nativeOverlay.openInNewWindow(absoluteUrl(url));
        }
        return null;
    };

    if (window._adobedps_new_windows) {
        return;
    }
    window._adobedps_new_windows = true;

    document.addEventListener('click', function (event) {
        var element = event.target;
        while (element && !(element.tagName && element.tagName.toLowerCase() === 'a' && element.getAttribute('href'))) {
            element = element.parentNode;
        }
        if (!element || event.defaultPrevented) {
            return;
        }
        var url = element.href;
        var scheme = (url.match(/^[a-zA-Z][a-zA-Z0-9+.\-]*:/) || [''])[0].toLowerCase();
        var target = (element.getAttribute('target') || '').toLowerCase();
        var newWindow = target !== '' && target !== '_self' && target !== '_parent' && target !== '_top';
        if (newWindow || pageSchemes.indexOf(scheme) < 0) {
            event.preventDefault();
            nativeOverlay.openInNewWindow(url);
        }
    }, true);
})();
