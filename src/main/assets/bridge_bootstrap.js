(function () {
  if (!window.AndroidBridge) return;
  var runtime = {};
  try {
    runtime = JSON.parse(window.AndroidBridge.getRuntimeInfo());
  } catch (error) {
    runtime = { platform: 'android', runtime: 'native' };
  }
  var existing = window.__NICE_RUNTIME__;
  window.__NICE_RUNTIME__ = Object.assign(runtime, existing && typeof existing === 'object' ? existing : {});
})();
