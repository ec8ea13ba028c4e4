/* Injected when a page starts loading (DpsWebViewClient.onPageStarted): window.open goes to the
   viewer through _adobedps_native_overlay.openInNewWindow, so new windows opened while the page
   loads are handled too. adobedps_new_windows.js sets the same again once the page has loaded. */
(function () {
    var nativeOverlay = window._adobedps_native_overlay;
    if (!nativeOverlay || window._adobedps_early_bridge) {
        return;
    }
    window._adobedps_early_bridge = true;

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
})();
