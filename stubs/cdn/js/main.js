// Sample game script of the CDN stand-in: shows what the launcher handed the page.
document.getElementById("info").textContent = location.search;
