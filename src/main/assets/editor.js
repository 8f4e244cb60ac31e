// The card editor shared by the four editor pages. It draws a design (fabric canvas JSON) on a
// fabric canvas whose texts can be edited, and hands exports and saved designs to the app through
// the "Android" bridge. Pictures go as base64 without the "data:" prefix.
var canvas, landscape, kept;

function start(isLandscape, design, photo) {
  landscape = isLandscape;
  document.body.insertAdjacentHTML('afterbegin', '<div id="tools">' +
    '<button onclick="exportPNG()">PNG</button><button onclick="exportJPEG()">JPEG</button>' +
    '<button onclick="exportPDF()">PDF</button><button onclick="saveDesign()">Save</button>' +
    '<label>Photo <input type="file" accept="image/*"></label></div><canvas id="card"></canvas>');
  canvas = new fabric.Canvas('card', {width: landscape ? 800 : 560, height: landscape ? 560 : 800});
  var scale = Math.min(1, (window.innerWidth - 16) / canvas.width, (window.innerHeight - 56) / canvas.height);
  canvas.setDimensions({width: canvas.width * scale + 'px', height: canvas.height * scale + 'px'}, {cssOnly: true});
  canvas.loadFromJSON(design, function () {
    canvas.renderAll();
    save();
    if (photo) {
      fabric.Image.fromURL(photo, function (img) {
        img.scaleToWidth(canvas.width / 4);
        img.set({left: 20, top: 20});
        canvas.add(img);
        save();
      });
    }
  });
}

// Keeps the current design; a landscape design keeps its "landscapex" marker.
function save() {
  var design = canvas.toJSON();
  if (landscape) design.landscapex = true;
  kept = JSON.stringify(design);
}

function picture(format) {
  canvas.discardActiveObject().renderAll();
  return canvas.toDataURL({format: format, quality: 1}).split(',')[1];
}

function exportPNG() {
  var png = picture('png');
  Android.savePNG(png, String(Math.round(png.length * 3 / 4)));
}

function exportJPEG() {
  Android.saveJPEG(picture('jpeg'));
}

function exportPDF() {
  Android.PDFDownloader(picture('png'));
}

function saveDesign() {
  save();
  Android.saveall(kept, picture('png'));
}
