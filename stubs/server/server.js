// Stands in for the time-clock server the app talks to: JSON RPC over HTTP POST at
// /api/punch/<method> and /winlogin/<method>, and socket.io (npm package socket.io 4.x) on the
// same port. Start: node server.js [port] [data file]; port 8082, data.json beside this file.
// The data file holds companies {id, code, break_type (bit 1: rests allowed), max_rests},
// branches {id, code, name, company}, employees {id, name, mail, password (absent: none on file),
// idm (lowercase hex or null), branches: [branch ids]} and shifts {id, employee, date}, where date
// is YYYY-MM-DD (the server's local day) or "today", which becomes the day the server starts.
// State lives in memory only; the file is never written.
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const { Server } = require('socket.io');

const port = Number(process.argv[2] || 8082);
const data = JSON.parse(fs.readFileSync(process.argv[3] || path.join(__dirname, 'data.json'), 'utf8'));
const today = () => {
  const d = new Date();
  return [d.getFullYear(), d.getMonth() + 1, d.getDate()].map(n => String(n).padStart(2, '0')).join('-');
};
data.shifts.forEach(s => Object.assign(s, { date: s.date === 'today' ? today() : s.date, in: null, out: null, rests: [] }));

// token -> company id; permanent token -> company id; confirmation token -> employee id
const tokens = new Map(), permanents = new Map(), punchConfirmations = new Map(), cardConfirmations = new Map();
const newToken = () => crypto.randomBytes(16).toString('hex');
const company = id => data.companies.find(c => c.id === id);
const branch = id => data.branches.find(b => b.id === id);
const members = cid => data.employees.filter(e => e.branches.some(b => branch(b).company === cid));

function session(cid) {
  const token = newToken();
  tokens.set(token, cid);
  return { code: 0, token, company_id: cid, break_type: company(cid).break_type };
}

function login(q, permanent) {
  const c = data.companies.find(c => c.code === q.company_code);
  const b = c && data.branches.find(b => b.company === c.id && b.code === q.branch_code);
  const e = b && data.employees.find(e => e.mail === q.mail && e.branches.includes(b.id));
  if (!e) return { code: 1 };
  if (e.password == null || e.password !== q.pass) return { code: 2 };
  const r = session(c.id);
  if (permanent) {
    r.permanentToken = newToken();
    permanents.set(r.permanentToken, c.id);
  }
  return r;
}

function punch(q, cid) {
  const card = q.idm != null;
  const e = members(cid).find(e => card ? e.idm === q.idm : e.password != null && e.mail === q.mail && e.password === q.pass);
  if (!e) return { code: card ? 10 : 11 };
  const r = { employee_id: e.id, employee_name: e.name };
  if (q.branch_id == null ? e.branches.length > 1 : !e.branches.includes(q.branch_id)) {
    return { ...r, code: 20, branches: e.branches.map(id => ({ branch_id: id, branch_name: branch(id).name })) };
  }
  const date = today(), at = Date.now();
  const shift = data.shifts.filter(s => s.employee === e.id && s.date === date).pop();
  const on = shift && shift.in && !shift.out;
  const rest = on && shift.rests[shift.rests.length - 1];
  const resting = rest && rest.length < 2;
  const c = company(cid);
  switch (q.punch_type) {
    case 0:
      if (!shift) {
        const token = newToken();
        punchConfirmations.set(token, e.id);
        return { ...r, code: 0, confirmation_token: token };
      }
      if (shift.in) return { ...r, code: 12 };
      shift.in = at;
      return { ...r, code: 2, shift_id: shift.id };
    case 4: {
      const ok = q.employee_id === e.id && punchConfirmations.get(q.confirmation_token) === e.id;
      punchConfirmations.delete(q.confirmation_token);
      if (!ok) break;
      const created = { id: Math.max(0, ...data.shifts.map(s => s.id)) + 1, employee: e.id, date, in: at, out: null, rests: [] };
      data.shifts.push(created);
      return { ...r, code: 1, shift_id: created.id, create_shift: true };
    }
    case 1:
      if (!on) return { ...r, code: 13 };
      if (resting) return { ...r, code: 16 };
      shift.out = at;
      return { ...r, code: 3, shift_id: shift.id };
    case 2:
      if (!on) return { ...r, code: 13 };
      if (resting) return { ...r, code: 14 };
      if (shift.rests.length >= (c.break_type & 1 ? c.max_rests ?? Infinity : 0)) return { ...r, code: 255 };
      shift.rests.push([at]);
      return { ...r, code: 4, shift_id: shift.id };
    case 3:
      if (!on) return { ...r, code: 13 };
      if (!resting) return { ...r, code: 15 };
      rest.push(at);
      return { ...r, code: 5, shift_id: shift.id };
  }
  return { ...r, code: 100 };
}

function certify(q, cid) {
  const e = members(cid).find(e => e.id === q.employee_id);
  if (!e) return { code: 100 };
  if (e.password == null) return { code: 2 };
  if (e.password !== q.pass) return { code: 1 };
  const token = newToken();
  cardConfirmations.set(token, e.id);
  return { code: 0, confirmation_token: token };
}

function register(q, cid) {
  const e = members(cid).find(e => e.id === q.employee_id);
  const ok = e && cardConfirmations.get(q.confirmation_token) === e.id;
  cardConfirmations.delete(q.confirmation_token);
  if (!ok) return { code: 100 };
  if (data.employees.some(o => o !== e && o.idm === q.idm)) return { code: 1 };
  e.idm = q.idm;
  return { code: 0 };
}

// Methods given a company id need a live token; a dead or unknown one answers code 100.
const live = f => q => tokens.has(q.token) ? f(q, tokens.get(q.token)) : { code: 100 };
const routes = {
  '/api/punch/login': q => login(q, false),
  '/winlogin/login': q => login(q, true),
  '/winlogin/relogin': q => permanents.has(q.token) ? session(permanents.get(q.token)) : { code: 1 },
  '/api/punch/token_viable': q => ({ code: tokens.has(q.token) ? 0 : 1 }),
  '/api/punch/logout': live(q => (tokens.delete(q.token), { code: 0 })),
  '/api/punch/punch': live(punch),
  '/api/punch/register_view': live((q, cid) => ({
    code: 0,
    employees: members(cid).map(e => ({ employee_id: e.id, employee_name: e.name, card: e.idm != null })),
  })),
  '/api/punch/register_certify': live(certify),
  '/api/punch/register': live(register),
};

const server = http.createServer((req, res) => {
  let body = '';
  req.on('data', chunk => body += chunk).on('end', () => {
    const route = routes[req.url];
    if (!route) {
      res.writeHead(404);
      return res.end();
    }
    let q = {};
    try { q = JSON.parse(body); } catch (e) {}
    res.writeHead(200, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(route(q)));
  });
});

// regist joins the company's room; update and create go on to the company's other sockets.
const io = new Server(server);
io.on('connection', socket => {
  socket.on('regist', m => socket.join('company' + m.company_id));
  ['update', 'create'].forEach(event => socket.on(event, m => socket.to('company' + m.company_id).emit(event, m)));
});

server.listen(port, '127.0.0.1', () => console.log(`time-clock server stand-in listening on http://127.0.0.1:${port}`));
