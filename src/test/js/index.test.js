// The app's page: once Cordova is ready, its button calls getInformacion and shows the answer or the error.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const { JSDOM } = require('jsdom');

const html = fs.readFileSync(path.join(__dirname, '../../main/assets/www/index.html'), 'utf8');

test('the button calls getInformacion and shows the answer or the error', () => {
    const { window } = new JSDOM(html, { runScripts: 'dangerously' });
    const llamadas = [];
    window.cordova = { exec: (...args) => llamadas.push(args) };
    const boton = window.document.getElementById('leer');
    const resultado = window.document.getElementById('resultado');

    window.document.dispatchEvent(new window.Event('deviceready'));
    assert.strictEqual(boton.disabled, false);
    boton.click();

    assert.strictEqual(llamadas.length, 1);
    const [ok, fail, servicio, accion, args] = llamadas[0];
    assert.deepStrictEqual([servicio, accion, Array.from(args)], ['RedFenlatra', 'getInformacion', []]);
    ok({ imei: '000000000012345' });
    assert.match(resultado.textContent, /"imei": "000000000012345"/);
    fail('PIDIENDO_PERMISOS');
    assert.strictEqual(resultado.textContent, 'Error: PIDIENDO_PERMISOS');
});
