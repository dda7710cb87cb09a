// Shows status.json: the peaks of each site, grouped by location, coloured by level
// (c0 below level 1, c1 above level 1, c2 above level 2, c3 no data for 5 minutes).
function show(s) {
  var h = "<p>" + s.date + " &mdash; peaks of the last " + s.minutes + " minutes";
  if (s.level1v) h += "<br>Velocity levels: " + s.level1v + ", " + s.level2v;
  if (s.level1a) h += "<br>Acceleration levels: " + s.level1a + ", " + s.level2a;
  h += "</p>";
  s.locations.forEach(function (loc) {
    h += "<h2>" + loc.loc + " " + loc.loccode + "</h2><table><tr>" +
      "<th style=\"display:" + s.showstncode + "\">Code</th><th>Site</th><th>Peak</th><th>Intensity</th>" +
      "<th>Temp</th><th>Supply</th><th>GPS</th><th>Card</th><th>Free</th><th>Last Data</th></tr>";
    loc.sites.forEach(function (site) {
      h += "<tr class=\"c" + site.colour + "\"><td style=\"display:" + s.showstncode + "\">" + site.code + "." + site.id +
        "</td><td>" + site.desc + "</td><td>" + site.peak + "</td><td>" + site.intensity +
        "</td><td>" + site.temp + "</td><td>" + site.volt + "</td><td>" + site.sats +
        "</td><td>" + site.size + "</td><td>" + site.free + "</td><td>" + site.age + "</td></tr>";
    });
    h += "</table>";
  });
  document.getElementById("status").innerHTML = h;
}

function load() {
  fetch("status.json?t=" + Date.now())
    .then(function (r) { return r.json(); })
    .then(show)
    .catch(function (e) { document.getElementById("status").textContent = "No status: " + e; });
}

load();
setInterval(load, 4000);
