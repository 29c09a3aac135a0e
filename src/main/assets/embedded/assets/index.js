(function () {
  var route = new URLSearchParams(window.location.search).get('native_route');
  document.getElementById('route').textContent = route ? 'Route: ' + route : '';
})();
