// Reports the page's playing video to the browser, and makes it fill the page while the browser
// floats it (picture-in-picture).
"use strict";

const port = browser.runtime.connectNative("jara");
let floated = null;
let saved = "";

function playing() {
  return Array.from(document.querySelectorAll("video"))
    .find((video) => !video.paused && !video.ended && video.videoWidth > 0);
}

function report() {
  const video = playing();
  port.postMessage({
    type: "video",
    width: video ? video.videoWidth : 0,
    height: video ? video.videoHeight : 0,
    playing: !!video,
  });
}

function float(on) {
  if (on && !floated) {
    const video = playing();
    if (!video) return;
    floated = video;
    saved = video.getAttribute("style") || "";
    video.setAttribute("style", "position:fixed;inset:0;width:100vw;height:100vh;z-index:2147483647;" +
      "background:#000;object-fit:contain");
  } else if (!on && floated) {
    floated.setAttribute("style", saved);
    floated = null;
  }
}

port.onMessage.addListener((message) => {
  if (message && message.type === "float") float(!!message.on);
});

for (const event of ["play", "playing", "pause", "ended", "loadedmetadata", "resize"]) {
  document.addEventListener(event, report, true);
}
report();
